package io.github.example.weather.ui;

/** Shows the rain radar, in the paid flavor only. */
public class RadarView {
}
