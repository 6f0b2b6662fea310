package com.telsarel.auth_kit;

public final class R {
  private R() {
  }
}
