/*
 * Stand-in for the native caller (the app's C/C++ half, reached through JNI), which is not part
 * of this repository: a Robolectric shadow of Ble that takes the two native answers, event and
 * picked, prints each as one line and queues the same line in answers.
 */
package com.prireria.copperhead;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Ble.class)
public class NativeCaller {

  public static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

  static void answer(String line) {
    System.out.println(line);
    answers.add(line);
  }

  static String data(byte[] data) {
    return data == null ? "-" : Ble.hex(data);
  }

  @Implementation
  protected static void event(int id, int code, String text, byte[] data) {
    answer("event " + id + " " + code + " " + text + " " + data(data));
  }

  @Implementation
  protected static void picked(int ok, String name, byte[] data) {
    answer("picked " + ok + " " + name + " " + data(data));
  }
}
