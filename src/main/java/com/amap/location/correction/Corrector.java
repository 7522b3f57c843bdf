/*
 * Checks stored cell and wifi records against a network fix marked correct and reports the records
 * that disagree with it. A record is checked only if its flag is set and its counter exceeds 60.
 * Its stored coordinates are passed through the native ability's cd and scaled by 1/1000000, then
 * converted by offsetNetwork and compared by distance with the fix. A disagreeing cell record goes
 * to c_2.a().b and is reported at once; disagreeing wifi records go to c_2.a().a and share one
 * report.
 */
package com.amap.location.correction;

import com.amap.location.support.AmapContext;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.uptunnel.UpTunnel;

import java.util.ArrayList;


class Corrector {
    public static void saveCellRecord(com.amap.location.e.a.a.a_2 cellRecord) {
        com.amap.location.e.a.b.c_2.a().a(cellRecord);
    }

    public static void saveWifiRecordSet(com.amap.location.e.a.a.c_2 wifiRecordSet) {
        com.amap.location.e.a.b.c_2.a().a(wifiRecordSet);
    }

    // Reports stored cell and wifi positions that lie farther from the network fix than both accuracies allow.
    public static void reportCorrections(com.amap.location.e.c_2 locationProvider, com.amap.location.e.a.a.a_2 cellRecord, com.amap.location.e.a.a.c_2 wifiRecordSet, AmapLocationNetwork amapLocationNetwork, String tag) {
        // Nothing is checked unless the fix exists and isCorrect holds; cellRecord and
        // wifiRecordSet must then be non-null.
        if (amapLocationNetwork != null && amapLocationNetwork.isCorrect()) {
            int i = 0;
            if (cellRecord.a && cellRecord.e > 60) {
                try {
                    // Field c feeds the longitude and b the latitude; the cd result is divided by
                    // 1000000, so 39908000 becomes 39.908.
                    double longitude = AmapContext.getNativeAbility().cd(cellRecord.c) / 1000000.0d;
                    double latitude = AmapContext.getNativeAbility().cd(cellRecord.b) / 1000000.0d;
                    AmapLocationNetwork cellNetwork = new AmapLocationNetwork();
                    cellNetwork.setLongitude(longitude);
                    cellNetwork.setLatitude(latitude);
                    cellNetwork.setAccuracy(cellRecord.d);
                    AmapLocationNetwork offsetNetwork = offsetNetwork(locationProvider, cellNetwork);
                    if (offsetNetwork != null) {
                        double distanceTo = amapLocationNetwork.distanceTo(offsetNetwork);
                        // A record disagrees when the distance exceeds the sum of both accuracies:
                        // with fix accuracy 30 and record accuracy 50, a distance of 81 is
                        // reported and 80 is not.
                        if (distanceTo > amapLocationNetwork.getAccuracy() + cellRecord.d) {
                            com.amap.location.e.a.b.c_2.a().b(cellRecord);
                            UpTunnel.reportBlockData(100038, ("cellCorrect: " + tag + "," + com.amap.location.e.d.b_2.a(amapLocationNetwork) + "," + distanceTo + "," + cellRecord.toString()).getBytes());
                        }
                    }
                } catch (Exception unused) {
                }
            }
            ArrayList wifiRecords = new ArrayList();
            ArrayList distances = new ArrayList();
            for (com.amap.location.e.a.a.b_2 wifiRecord : wifiRecordSet.b.values()) {
                if (wifiRecord.d && wifiRecord.g > 60) {
                    // Each wifi record has its own try, so a failure in decoding or projection
                    // skips only that record.
                    try {
                        double longitude = AmapContext.getNativeAbility().cd(wifiRecord.f) / 1000000.0d;
                        double latitude = AmapContext.getNativeAbility().cd(wifiRecord.e) / 1000000.0d;
                        AmapLocationNetwork wifiNetwork = new AmapLocationNetwork();
                        wifiNetwork.setLongitude(longitude);
                        wifiNetwork.setLatitude(latitude);
                        wifiNetwork.setAccuracy(wifiRecord.j);
                        AmapLocationNetwork offsetNetwork2 = offsetNetwork(locationProvider, wifiNetwork);
                        if (offsetNetwork2 != null) {
                            double distanceTo2 = amapLocationNetwork.distanceTo(offsetNetwork2);
                            if (distanceTo2 > amapLocationNetwork.getAccuracy() + wifiRecord.j) {
                                com.amap.location.e.a.b.c_2.a().a(wifiRecord);
                                // distances and wifiRecords grow together, so index i in one
                                // matches index i in the other when the message is built.
                                distances.add(Double.valueOf(distanceTo2));
                                wifiRecords.add(wifiRecord);
                            }
                        }
                    } catch (Exception unused2) {
                    }
                }
            }
            if (wifiRecords.size() > 0) {
                StringBuilder builder = new StringBuilder().append(tag).append(",");
                builder.append(com.amap.location.e.d.b_2.a(amapLocationNetwork));
                builder.append(",");
                // i is still 0 here, as the cell branch never touches it; each record appends
                // "[distance,record],", giving e.g. "tag,<fix>,[95.2,r1],[120.0,r2],".
                while (i < wifiRecords.size()) {
                    builder.append("[");
                    builder.append(distances.get(i));
                    builder.append(",");
                    builder.append(wifiRecords.get(i).toString());
                    builder.append("],");
                    i++;
                }
                UpTunnel.reportBlockData(100038, ("wifiCorrect: " + builder.toString()).getBytes());
            }
        }
    }

    // In mode 4 the position is converted by the provider's projector; without one there is no result.
    private static AmapLocationNetwork offsetNetwork(com.amap.location.e.c_2 locationProvider, AmapLocationNetwork amapLocationNetwork) {
        if (amapLocationNetwork == null) {
            return amapLocationNetwork;
        }
        if (locationProvider.c != 4) {
            return amapLocationNetwork;
        }
        com.amap.location.e.c_2.a_2 projector = locationProvider.p;
        if (projector == null) {
            return null;
        }
        // The projector takes and returns {latitude, longitude}; a null or shorter result means no
        // position, and the new object carries only the projected coordinates, without accuracy.
        double[] projected = projector.a(new double[]{amapLocationNetwork.getLatitude(), amapLocationNetwork.getLongitude()});
        if (projected == null || projected.length < 2) {
            return null;
        }
        AmapLocationNetwork amapLocationNetwork2 = new AmapLocationNetwork();
        amapLocationNetwork2.setLatitude(projected[0]);
        amapLocationNetwork2.setLongitude(projected[1]);
        return amapLocationNetwork2;
    }
}
