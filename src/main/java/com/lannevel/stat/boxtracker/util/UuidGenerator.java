package com.lannevel.stat.boxtracker.util;

import java.util.UUID;

public class UuidGenerator {

  public static String generateId() {
    // Yields 32 hex characters: the UUID text with its four dashes removed.
    return UUID.randomUUID().toString().trim().replaceAll("-", "");
  }

}
