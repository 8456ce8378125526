/*
 * Drives the app through a scripted session. run builds an AppHost, starts it, then screenshots
 * and reports the first state. It then reads the steps file line by line and maps each line's
 * first word to one AppHost call. Each line is split once into a verb and the rest, and each verb
 * parses its own arguments from that rest. Only lines with a known verb count toward the
 * screenshot number. The host is stopped after the last line.
 */
package com.cybetec.start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command's runner (start.sh; not part of the test command): starts the app under
 * Robolectric against the content server's replacement, then runs the steps of the file named by
 * -Dsteps, one a line (README, Start, lists them). Each step writes a screenshot to target/screens/
 * and prints what it did, then what the app started and showed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the app is made once AppHost has pointed the services at the replacements, as its start calls them
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartRun {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        host.start();
        System.out.println("started: " + host.screenshot("00-start"));
        report(host);
        String steps = System.getProperty("steps");
        // With no -Dsteps property, or an empty one, the run only starts, shoots 00-start and
        // stops. A path that cannot be read makes readAllLines throw, which fails the test.
        List<String> lines = steps == null || steps.isEmpty() ? Collections.<String>emptyList() : Files.readAllLines(new File(steps).toPath());
        int n = 0;
        for (String line : lines) {
            String[] words = line.trim().split("\\s+", 2);
            // A blank or whitespace-only line splits to a single empty word, so it is skipped here
            // along with # comment lines.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            switch (words[0]) {
                case "tap":
                    String[] xy = words[1].split("\\s+");
                    host.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                    break;
                case "swipe":
                    String[] ends = words[1].split("\\s+");
                    // The four numbers are read as x1 y1 x2 y2, in that order.
                    host.swipe(Float.parseFloat(ends[0]), Float.parseFloat(ends[1]), Float.parseFloat(ends[2]), Float.parseFloat(ends[3]), 10);
                    break;
                case "cmd":
                    host.command(words[1]);
                    break;
                case "back":
                    host.back();
                    break;
                case "wait":
                    host.waitFor(Long.parseLong(words[1]));
                    break;
                case "grant":
                case "deny":
                    // One case serves both verbs, and the answer passed is true only for grant.
                    if (!host.answerPermissions(words[0].equals("grant"))) {
                        System.out.println(line.trim() + ": no pending permission request");
                    }
                    break;
                case "location":
                    String[] fix = words[1].split("\\s+");
                    host.location(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
                    break;
                case "result":
                    String[] answer = words[1].split("\\s+", 2);
                    // Any first word other than OK, lower-case ok included, counts as
                    // RESULT_CANCELED. The rest of the line, if there is any, is passed to result;
                    // otherwise null is passed.
                    if (!host.result(answer[0].equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer.length > 1 ? answer[1] : null)) {
                        System.out.println(line.trim() + ": no activity started for a result");
                    }
                    break;
                case "offline":
                    host.offline();
                    break;
                case "online":
                    host.online();
                    break;
                case "restart":
                    host.restart();
                    break;
                case "link":
                    if (!host.link(words[1])) {
                        System.out.println(line.trim() + ": no activity of the app takes it");
                    }
                    break;
                case "alarm":
                    // This step only checks the count that alarms() returns and prints a note on
                    // zero. It still counts as a step and gets a screenshot.
                    if (host.alarms() == 0) {
                        System.out.println(line.trim() + ": no alarm set");
                    }
                    break;
                case "notification":
                    if (!host.notification()) {
                        System.out.println(line.trim() + ": no notification with a content intent");
                    }
                    break;
                case "push":
                    Map<String, String> message = new LinkedHashMap<>();
                    // a value may hold spaces: a pair ends where the next KEY= begins
                    for (String pair : words.length > 1 ? words[1].split("\\s+(?=[^\\s=]+=)") : new String[0]) {
                        // For "title=Hello world id=7" the pairs are "title=Hello world" and
                        // "id=7". A pair with no = has indexOf -1, so Math.max gives it an empty
                        // key and the whole pair becomes the value. A repeated key keeps its last
                        // value.
                        message.put(pair.substring(0, Math.max(0, pair.indexOf('='))), pair.substring(pair.indexOf('=') + 1));
                    }
                    host.push(message);
                    break;
                case "home":
                    host.home();
                    break;
                case "rotate":
                    // Only the exact word land passes true; any other word passes false.
                    host.rotate(words[1].equals("land"));
                    break;
                case "type":
                    // A bare type step passes the empty string.
                    if (!host.type(words.length > 1 ? words[1] : "")) {
                        System.out.println(line.trim() + ": no focused edit view");
                    }
                    break;
                default:
                    System.out.println("unknown step: " + line);
                    // continue skips the count and screenshot below, so unknown steps leave no gap
                    // in the numbering.
                    continue;
            }
            n++;
            // The name joins a two-digit running count and the verb: the third counted step, if it
            // is a tap, is 03-tap. From the 100th step on, %02d gives three digits.
            System.out.println(line.trim() + ": " + host.screenshot(String.format("%02d-%s", n, words[0])));
            report(host);
        }
        host.stop();
    }

    /** Prints what the app started and showed since the last report. */
    private static void report(AppHost host) {
        // Each entry is indented under the step line printed just before it.
        for (String done : host.report()) {
            System.out.println("  " + done);
        }
    }
}
