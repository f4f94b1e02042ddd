package io.github.example.weather.ui;

/** Shows a forecast. */
public class ForecastView {
    /** @return the text that the view shows */
    public String text() {
        return "Today";
    }
}
