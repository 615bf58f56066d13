/* Stand-in for the product framework's console writer (outside code, not available here). */
package com.adventnet.mfw;

public class ConsoleOut {
    public static void print(String text) {
        System.out.print(text);
        System.out.flush();
    }
}
