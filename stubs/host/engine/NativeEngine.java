/*
 * Stand-in for the native game engine, which this repository does not hold. The shadows beside it
 * take the place of the native methods of RCLMainActivity and GameBindingClass: each call is
 * printed with its arguments and kept in calls, in order, for the start and the tests to read.
 */
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class NativeEngine {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    static void call(String name, Object... args) {
        String line = name + "(" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")) + ")";
        System.out.println("engine <- " + line);
        calls.add(line);
    }

    /** The calls of the given native method, in order. */
    public static List<String> calls(String name) {
        synchronized (calls) {
            return calls.stream().filter(line -> line.startsWith(name + "(")).collect(Collectors.toList());
        }
    }
}
