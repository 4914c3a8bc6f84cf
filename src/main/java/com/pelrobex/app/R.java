package com.pelrobex.app;

public final class R {
  private R() { }

  /** Resource arrays. */
  public static final class array {
    private array() { }

    public static int piknik_authorities_group = 2130771968;
  }

  /** Resource strings. */
  public static final class string {
    private string() { }

    public static int piknik_authority = 2131427365;
  }
}
