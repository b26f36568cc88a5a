/*
 * Demo entry point: builds a grid with every cell set to 1 and registers it as floor "F1" through
 * a_2. It then calls a_2.b, passes one GPS point to a_2.a and prints the three returned values.
 */
package com.baidu.location.indoor.mapversion.a;

import com.baidu.location.indoor.mapversion.b.a_2.d_2;

/**
 * 室内定位示例：放入一张地图，加载到粒子滤波，初始化后输入一个 GPS 点并打印定位结果
 */
public class IndoorExample {
    public static void main(String[] args) {
        // 200 x 100 个 0.5 米的格子，全部可通行
        short[][] rdnt = new short[100][200];
        for (short[] row : rdnt) {
            java.util.Arrays.fill(row, (short) 1);
        }
        com.baidu.location.indoor.mapversion.b.a_2.a().a("F1", new d_2(121.5690, 29.8230, 0.5, rdnt), new double[100][200]);
        System.out.println("map loaded: " + a_2.a("F1"));
        a_2.b();
        double longitude = 121.5693;
        double latitude = 29.8232;
        double[] res = a_2.a(longitude, latitude, 1.0, 90, 5);
        System.out.println("GPS fix: " + longitude + ", " + latitude);
        System.out.println("status " + res[0] + ", position: " + res[1] + ", " + res[2]);
    }
}
