package io.github.calnezo.publish;

import org.jetbrains.annotations.NotNull;

/**
 * AGP Version
 */
public enum AGPVersion {

  /**
   * VersionsCompat compares these part by part as numbers, so keep the x.y.z form.
   */
  AGP_3_5_0("3.5.0"),
  AGP_3_6_0("3.6.0"),
  AGP_4_0_0("4.0.0"),
  AGP_4_1_0("4.1.0"),
  AGP_7_0_0("7.0.0")
  ;

  @NotNull
  private final String value;

  @NotNull
  public final String getValue() {
    return this.value;
  }

  AGPVersion(String value) {
    this.value = value;
  }
}
