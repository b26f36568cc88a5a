package com.baidu.location.indoor.mapversion.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.location.BDLocation;
import com.baidu.location.indoor.mapversion.b.a_2.d_2;

import org.junit.Test;

public class a_2Test {
    @Test
    public void loadedMapTurnsGpsWifiAndDeadReckoningIntoPositions() throws Exception {
        // The grid has 50 rows of 80 cells, so the stub sizes the map 80 wide and 50 high. Because
        // the store had no current map, this map becomes current.
        com.baidu.location.indoor.mapversion.b.a_2.a().a("T1", new d_2(120.0, 30.0, 1.0, new short[50][80]), new double[50][80]);
        assertFalse(a_2.a("missing"));
        assertTrue(a_2.a("T1"));
        a_2.b();
        // Against the filter stub, a first fix meets zero weight, so x becomes gx exactly.
        // Converting it back therefore returns the same longitude and latitude to within 1e-9.
        double[] gps = a_2.a(120.0003, 30.0002, 1, 0, 5);
        assertEquals(0, gps[0], 0);
        assertEquals(120.0003, gps[1], 1e-9);
        assertEquals(30.0002, gps[2], 1e-9);

        BDLocation wifi = new BDLocation();
        wifi.setLongitude(120.0001);
        wifi.setLatitude(30.0002);
        double[] fused = a_2.a(wifi);
        // The filter stub averages the two fixes, weighting each by one over its squared accuracy.
        // The mean therefore lies strictly between the two longitudes.
        assertTrue(fused[1] > 120.0001 && fused[1] < 120.0003);

        double[] walked = a_2.a("T1", 0, 10, 0);
        assertEquals(fused[2], walked[2], 1e-9);
        // Ten cells of one metre is 10 / (111320 · cos 30°) degrees of longitude. Scaling the
        // change back gives 10 metres, while latitude stays unchanged.
        assertEquals(10, (walked[1] - fused[1]) * 111320 * Math.cos(Math.toRadians(30)), 1e-6);

        a_2.c();
        // The filter stub answers -1 whenever its weight is zero, that is, when no fix has arrived
        // since the last reset.
        assertEquals(-1, a_2.a("T1", 0, 1, 0)[0], 0);
    }
}
