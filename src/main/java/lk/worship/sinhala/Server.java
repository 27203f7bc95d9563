/*
 * Reads the first line of the host.txt asset and returns it only if it is an https pages.dev
 * origin, otherwise a reserved .invalid address.
 */
package lk.worship.sinhala;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

final class Server {
  static String root(Context context) {
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(context.getAssets().open("host.txt"), "UTF-8"))) {
      String value = reader.readLine().trim();
      if (value.matches("https://[a-z0-9-]+[.]pages[.]dev")) return value;
    } catch (Exception ignored) {}
    return "https://unconfigured.invalid";
  }
}
