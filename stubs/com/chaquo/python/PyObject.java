/*
 * Stand-in for Chaquopy's PyObject: a module, or the text of what one of its functions returned.
 * callAttr runs this machine's python3 as a child process that imports the module from
 * src/main/python, calls the attribute with the arguments as strings and prints the result on one
 * line; the child stays alive, with whatever it started, until its stdin closes with this process.
 */
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class PyObject {
    private static final String CALL = "import importlib, sys\n"
            + "print(getattr(importlib.import_module(sys.argv[1]), sys.argv[2])(*sys.argv[3:]), flush=True)\n"
            + "sys.stdin.read()\n";
    // Held so that the children's stdin stays open while this process runs.
    private static final List<Process> children = new ArrayList<>();
    private final String text;

    PyObject(String text) {
        this.text = text;
    }

    public PyObject callAttr(String key, Object... args) {
        List<String> command = new ArrayList<>(List.of("python3", "-c", CALL, text, key));
        for (Object arg : args) command.add(String.valueOf(arg));
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("PYTHONPATH", new File("src/main/python").getAbsolutePath());
        try {
            Process child = builder.start();
            synchronized (children) { children.add(child); }
            String line = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null) throw new IllegalStateException(text + "." + key + " failed in python3");
            return new PyObject(line);
        } catch (IOException error) {
            throw new IllegalStateException(error.getMessage(), error);
        }
    }

    @Override public String toString() {
        return text;
    }
}
