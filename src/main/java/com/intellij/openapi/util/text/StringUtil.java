/*
 * Removes one leading occurrence of a prefix, returning text unchanged when it lacks that prefix.
 */
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

public class StringUtil {
  public static String trimStart(@NotNull String text, @NotNull String prefix) {
    if (text.startsWith(prefix))
      return text.substring(prefix.length());
    return text;
  }
}
