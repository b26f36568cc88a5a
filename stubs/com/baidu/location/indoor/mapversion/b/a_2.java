// Stand-in for the Baidu location SDK's indoor map store, which no package serves: maps are put in
// with a(id, map, geoMap); the current map is the last one whose area holds a given position.
package com.baidu.location.indoor.mapversion.b;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static final a_2 store = new a_2();
    private final Map<String, d_2> maps = new HashMap<>();
    private final Map<String, double[][]> geoMaps = new HashMap<>();
    private d_2 current;

    public static a_2 a() {
        return store;
    }

    public synchronized void a(String mapId, d_2 map, double[][] geoMap) {
        maps.put(mapId, map);
        geoMaps.put(mapId, geoMap);
        if (current == null) {
            current = map;
        }
    }

    public synchronized d_2 b(String mapId) {
        return maps.get(mapId);
    }

    public synchronized double[][] c(String mapId) {
        return geoMaps.get(mapId);
    }

    public synchronized d_2 c() {
        return current;
    }

    /** Makes the map whose area holds the position current; outside every map, nothing changes. */
    public synchronized void a(double longitude, double latitude) {
        for (d_2 map : maps.values()) {
            double gx = map.a(longitude);
            double gy = map.b(latitude);
            if (gx >= 0 && gy >= 0 && gx < map.f.g && gy < map.f.h) {
                current = map;
            }
        }
    }

    /** One indoor map: a grid of cells of a fixed size in metres, its corner at (a().a, a().b). */
    public static class d_2 {
        private static final double METRES_PER_DEGREE = 111320;
        public String coordinateSystem = "bd09ll";
        // the road network: one value a cell, 0 where no one can walk
        public short[][] g;
        public final Size f = new Size();
        private final Origin origin = new Origin();
        private final double cellMetres;

        public d_2(double originLongitude, double originLatitude, double cellMetres, short[][] rdnt) {
            origin.a = originLongitude;
            origin.b = originLatitude;
            this.cellMetres = cellMetres;
            g = rdnt;
            f.h = rdnt.length;
            f.g = rdnt[0].length;
        }

        public void a(String coordinateSystem) {
            this.coordinateSystem = coordinateSystem;
        }

        public Origin a() {
            return origin;
        }

        /** Longitude to filter x (cells from the corner). */
        public double a(double longitude) {
            return (longitude - origin.a) * METRES_PER_DEGREE * Math.cos(Math.toRadians(origin.b)) / cellMetres;
        }

        /** Latitude to filter y. */
        public double b(double latitude) {
            return (latitude - origin.b) * METRES_PER_DEGREE / cellMetres;
        }

        /** Filter x back to longitude. */
        public double c(double x) {
            return origin.a + x * cellMetres / (METRES_PER_DEGREE * Math.cos(Math.toRadians(origin.b)));
        }

        /** Filter y back to latitude. */
        public double d(double y) {
            return origin.b + y * cellMetres / METRES_PER_DEGREE;
        }

        /** a, b: the corner's longitude and latitude; d, f: the map's offset from it in degrees. */
        public static class Origin {
            public double a;
            public double b;
            public double d;
            public double f;
        }

        /** g: width and h: height, in cells. */
        public static class Size {
            public double g;
            public double h;
        }
    }
}
