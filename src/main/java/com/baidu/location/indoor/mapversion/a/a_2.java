/*
 * Feeds map data and position inputs to a native particle filter reached through IndoorJni.
 * a(String) sends a map's grid, origins and a fusion-map origin into native code. The GPS and
 * Wi-Fi updates pass their coordinates through the current map's a and b first, and the
 * dead-reckoning update sends its displacement directly; each then calls one native setter and, on
 * a zero status, rewrites slots 1 and 2 of the result with that map's c and d. Every entry point
 * returns early when a() is false, and each native call runs under one static lock.
 */
package com.baidu.location.indoor.mapversion.a;

import com.baidu.location.BDLocation;
import com.baidu.location.indoor.mapversion.IndoorJni;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class a_2 {
    /**
     * Serializes every IndoorJni call here. The synchronized methods already hold the class
     * monitor, but b() and c() are not synchronized, so only this lock keeps init and reset from
     * overlapping a map load or an update.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * Reads the static IndoorJni.a_4 flag; every other method here returns false, null or nothing
     * when it is false.
     */
    public static boolean a() {
        return IndoorJni.a_4;
    }

    /**
     * 加载地图到粒子滤波定位
     * @param mapId 地图id
     * @return 是否加载成功
     */
    public synchronized static boolean a(String mapId) {
        if (!a()) {
            return false;
        }
        com.baidu.location.indoor.mapversion.b.a_2.d_2 pfMap = com.baidu.location.indoor.mapversion.b.a_2.a().b(mapId);
        double[][] geoMap = com.baidu.location.indoor.mapversion.b.a_2.a().c(mapId);
        // A missing map for mapId, or no current map, fails the load before any native call is
        // made.
        if (pfMap == null) {
            return false;
        }
        pfMap.a("gcj02");  // 设置坐标系为gcj02
        short[][] rdnt = pfMap.g;
        double originX = pfMap.a().a;
        double originY = pfMap.a().b;
        com.baidu.location.indoor.mapversion.b.a_2.d_2 currentMap = com.baidu.location.indoor.mapversion.b.a_2.a().c();
        if (currentMap == null) {
            return false;
        }
        // The fusion origin comes from the negated d and f values of pfMap.a(), passed through the
        // current map's a and b, so it depends on which map is current and not only on mapId.
        double fusionMapOriginX = currentMap.a(-pfMap.a().d);
        double fusionMapOriginY = currentMap.b(-pfMap.a().f);
        lock.lock();
        try {
            // The (int) casts truncate pfMap.f.g and pfMap.f.h toward zero, e.g. 120.9 becomes
            // 120; both native calls get the same pair.
            IndoorJni.setPfRdnt(mapId, rdnt, originX, originY, (int) pfMap.f.g, (int) pfMap.f.h, fusionMapOriginX, fusionMapOriginY);
            IndoorJni.setPfGeoMap(geoMap, mapId, (int) pfMap.f.g, (int) pfMap.f.h);
        } catch (Throwable e) {
            e.printStackTrace();
            // The finally releases the lock before this false is returned; if the second native
            // call throws, the first one has already run.
            return false;
        } finally {
            lock.unlock();
        }
        // True means both maps were found and the native side took them.
        return true;
    }

    /**
     * 输入gps数据，粒子滤波定位
     * @param longitude 经度
     * @param latitude 纬度
     * @param gpsSpeed  速度
     * @param gpsBearing 航向角
     * @param accuracy 精度
     * @return 定位结果
     */
    public synchronized static double[] a(double longitude, double latitude, double gpsSpeed, double gpsBearing, double accuracy) {
        if (!a()) {
            return null;
        }
        // This call happens outside the lock, so it is serialized only by the method being
        // synchronized.
        com.baidu.location.indoor.mapversion.b.a_2.a().a(longitude, latitude);
        // 获取当前地图
        com.baidu.location.indoor.mapversion.b.a_2.d_2 pfMap = com.baidu.location.indoor.mapversion.b.a_2.a().c();
        // 转换输入gps坐标点到滤波坐标系
        double gx = pfMap.a(longitude);
        double gy = pfMap.b(latitude);
        // Status -1 sits in slot 0, so if the native call throws, the status check below skips
        // conversion and the caller gets twelve -1 values.
        double[] res = new double[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        lock.lock();
        try {
            res = IndoorJni.setPfGps(gx, gy, gpsSpeed, gpsBearing, accuracy, System.currentTimeMillis());
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        // Only status 0 gets slots 1 and 2 converted, e.g. a native result {0, 35.2, 18.7, ...}
        // comes back as {0, pfMap.c(35.2), pfMap.d(18.7), ...} with the other slots untouched.
        if (res[0] == 0) {
            // 转换输出信息(滤波坐标系->经纬度)
            double resLon = pfMap.c(res[1]);
            double resLat = pfMap.d(res[2]);
            res[1] = resLon;
            res[2] = resLat;
        }
        return res;
    }

    /**
     * 输入wifi定位结果，粒子滤波定位
     * @param point wifi定位结果
     * @return 定位结果
     */
    public synchronized static double[] a(BDLocation point) {
        if (!a()) {
            return null;
        }
        // 获取当前地图
        com.baidu.location.indoor.mapversion.b.a_2.d_2 pfMap = com.baidu.location.indoor.mapversion.b.a_2.a().c();
        // With no current map this array is returned as is, so the caller sees a failed status
        // rather than null.
        double[] res = new double[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

        if (pfMap != null) {
            // 转换输入坐标点到滤波坐标系
            double gx = pfMap.a(point.getLongitude());
            double gy = pfMap.b(point.getLatitude());
            lock.lock();
            try {
                // The third argument is fixed at 8.0, whatever point carries; the timestamp is
                // wall-clock millis taken at call time.
                res = IndoorJni.setPfWf(gx, gy, 8.0, System.currentTimeMillis());
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }

            if (res[0] == 0) {
                // 转换输出信息(滤波坐标系->经纬度)
                double resLon = pfMap.c(res[1]);
                double resLat = pfMap.d(res[2]);
                res[1] = resLon;
                res[2] = resLat;
            }
        }
        return res;
    }

    /**
     * 输入dr数据，粒子滤波定位
     * @param mapId 当前定位的地图id
     * @param drAngle 当前定位的角度
     * @param drX x方向位移
     * @param drY y方向位移
     * @return 定位结果
     */
    public synchronized static double[] a(String mapId, double drAngle, double drX, double drY) {
        if (!a()) {
            return null;
        }
        // 获取当前地图
        com.baidu.location.indoor.mapversion.b.a_2.d_2 pfMap = com.baidu.location.indoor.mapversion.b.a_2.a().c();
        double[] res = new double[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

        if (pfMap != null) {
            lock.lock();
            try {
                // The displacement reaches native code as is, without pfMap.a or b; only the
                // returned position is converted.
                res = IndoorJni.setPfDr(drX, drY, System.currentTimeMillis());
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }

            if (res[0] == 0) {
                // 转换输出信息(滤波坐标系->经纬度)
                double resLon = pfMap.c(res[1]);
                double resLat = pfMap.d(res[2]);
                res[1] = resLon;
                res[2] = resLat;
            }
        }
        return res;
    }

    /**
     * 初始化粒子滤波
     */
    public static void b() {
        if (!a()) {
            return;
        }
        lock.lock();
        try {
            IndoorJni.initPf();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 重置粒子滤波
     */
    public static void c() {
        if (!a()) {
            return;
        }
        lock.lock();
        try {
            IndoorJni.resetPf();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }
}
