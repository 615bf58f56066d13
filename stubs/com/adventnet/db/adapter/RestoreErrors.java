/* Stand-in for the product's restore error codes (outside code, not available here). */
package com.adventnet.db.adapter;

public enum RestoreErrors {
    INCORRECT_CONTENTS_OR_PASSWORD_IN_ZIP
}
