package io.github.example.greeting;

/**
 * Builds greetings.
 */
public class Greeting {
    /**
     * Greets someone by name.
     *
     * @param name who is greeted
     * @return the greeting
     */
    public static String hello(String name) {
        return "Hello, " + name + "!";
    }
}
