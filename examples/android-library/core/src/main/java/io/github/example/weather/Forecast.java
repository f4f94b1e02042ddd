package io.github.example.weather;

/** A forecast for one day. */
public class Forecast {
    /** @return the forecast's summary */
    public String summary() {
        return "sunny";
    }
}
