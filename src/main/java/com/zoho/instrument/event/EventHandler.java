package com.zoho.instrument.event;

import com.zoho.instrument.MetricHolder;
import com.zoho.instrument.RequestHolder;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects events de-duplicated by Event equality and flushes them to the metric holder on a fixed
 * timer.
 */
public class EventHandler {

  private static ConcurrentHashMap<Event,Event> eventMap = new ConcurrentHashMap<Event,Event>();

  // Every minute, hands the collected events to the metric holder and starts a fresh map
  static {
    TimerTask task = new TimerTask() {
      public void run() {
        try {
          Set<Event> events = eventMap.keySet();
          if(events.size() == 0) {
            return;
          }
          // Swapping the map after taking its key set means events added later go to the new map;
          // an add racing the swap can land in the old map after the set was taken.
          eventMap = new ConcurrentHashMap<Event,Event>();
          MetricHolder holder = RequestHolder.getMetricHolder();
          holder.addMetrics(new EventListVO(events));
        } catch (Exception e) {
        }
      }
    };
    // The first flush is one minute after class load, then every minute; the Timer thread is a
    // daemon, so it does not keep the host's JVM alive.
    new Timer(true).schedule(task, 60000, 60000);
  }

  /**
   * A duplicate event replaces the earlier entry, so each distinct event is reported once per
   * flush.
   */
  static void add(Event event) {
    eventMap.put(event,event);
  }

  public static class EventListVO {

    private Set<Event> events = new HashSet<Event>();
    private Integer port;

    public EventListVO(Set<Event> events) {
      this.events = events;
    }

    public void setPort(Integer port) {
      this.port = port;
    }

    public Set<Event> getEvents() {
      return this.events;
    }

    public Integer getPort() {
      return this.port;
    }

    /**
     * Returns the same set as getEvents.
     */
    public Set<Event> getSet() {
      return this.events;
    }
  
  }

}
