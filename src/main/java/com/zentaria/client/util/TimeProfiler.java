/*
 * Measures wall-clock milliseconds for a named operation and for keyed segments within it, and
 * renders them as a padded text report. The constructor fixes the start time, stop adds the time
 * since then to the total, and segments are started and stopped by key to build their own totals.
 */
package com.zentaria.client.util;

import com.zentaria.util.classes.Pair;
import com.zentaria.util.methods.FlStringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeProfiler {

  private final String name;
  private String label;
  private final long startTime;
  private long totalTime;

  /**
   * Per key, first is the start of the running interval (0 once stopped) and second is the time
   * from finished intervals.
   */
  private final Map<String, Pair<Long, Long>> segments = new HashMap<String, Pair<Long, Long>>();
  private String currentSegment;

  private static int nameWidth = 30;
  private static int keyWidth = 20;

  public TimeProfiler(String name) {
    this.startTime = System.currentTimeMillis();
    this.totalTime = 0;
    this.name = name;
    this.label = "";
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void stop() {
    totalTime += System.currentTimeMillis() - startTime;
  }

  /**
   * Restarting a key keeps its accumulated time: running 1000 to 1040, then 2000 to 2010, totals
   * 50 ms.
   */
  public void startSegment(String key) {
    long accumulated = 0;
    if (segments.containsKey(key))
      accumulated = segments.get(key).second;
    segments.put(key, new Pair<Long, Long>(System.currentTimeMillis(), accumulated ));
    currentSegment = key;
  }

  public void stopSegment(String key) {
    // A key never started gives null here, and the next line throws NullPointerException.
    Pair<Long, Long> segment = segments.get(key);
    long time = segment.second + System.currentTimeMillis() - segment.first;
    segments.put(key, new Pair<Long, Long>(0L, time));
  }

  public void stopCurrentSegment() {
    stopSegment(currentSegment);
  }

  public long getTotalTime() {
    return totalTime;
  }

  /**
   * Prints time profiling log and format as:
   *
   *   name of timing segment          123 ms  Optional label
   *     one of the segments            99 ms
   *     and another segment            23 ms
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    String msg = FlStringUtil.padLeft(String.valueOf(totalTime), ' ', 4);
    sb.append(FlStringUtil.padRight(name, ' ', nameWidth) + "  " + msg + " ms  " + label + "\n");
    List<String> strings = new ArrayList<String>();
    for (Map.Entry<String, Pair<Long,Long>> e : segments.entrySet()) {
      String key = e.getKey();
      long value = e.getValue().second;
      // Segments with no accumulated time, such as ones started but never stopped, are left out.
      if (value <= 0)
        continue;
      msg = FlStringUtil.padLeft(String.valueOf(value), ' ', 4);
      strings.add("  " + FlStringUtil.padRight(key, ' ', keyWidth) + "  " + msg + " ms");
    }
    // Each line starts with two spaces then the key, so sorting orders segments by key, not time.
    Collections.sort(strings);
    for (String s : strings)
      sb.append(s + "\n");
    return sb.toString();
  }

}
