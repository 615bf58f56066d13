/* Stand-in for the 7-Zip archive toolkit (outside code, not available here): drives the 7z command of p7zip-full. */
package com.zoho.toolkit.commons.archive;

/** How the base directory goes into an archive; entries are always stored relative to it here. */
public enum BaseDirInclusion {
    ENTIRE
}
