/*
 * Records one packet-loss occurrence for a given metric holder type as a time-series sum.
 */
package com.zoho.instrument;

import java.util.logging.Logger;

public class PacketLossIdentifier {
  private static Logger logger = Logger.getLogger(PacketLossIdentifier.class.getName());
  private static MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.PACKETLOSS);
  public static void sendPacketLoss(MetricHolder.MetricHolderType type) {
    // Builds a record carrying the type's string form, the current time and a count of 1, then
    // sums it under PACKETLOSS.
    ParamVO  vo = new ParamVO("Service-Summary",type+"","ClientPktLoss","ServiceWisePktLoss",System.currentTimeMillis(),1L);
    TimeSeries.sum(vo, MetricHolder.MetricHolderType.PACKETLOSS);
  }
}
