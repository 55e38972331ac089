/*
 * Runs What.main with System.out swapped for a UTF-8 buffer, and checks that it prints exactly two
 * identification lines with fixed prefixes and, on the first, a fixed suffix.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class WhatTest {

    @Test
    void printsTheTwoIdentificationLines() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            What.main(new String[0]);
        } finally {
            // Restoring in finally keeps a failing main from leaving the other tests' output
            // captured.
            System.setOut(original);
        }
        // trim only touches the ends of the whole output, so the trailing space that the first
        // line must end with survives.
        String[] lines = out.toString("UTF-8").trim().split("\\R");
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("@(#)/repo/") && lines[0].endsWith(" emtoolbox jvm "));
        assertTrue(lines[1].startsWith("@(#)CXC1725027/27 R523A75 "));
    }
}
