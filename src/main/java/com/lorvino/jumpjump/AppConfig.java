/*
 * Holds the version constants and two server addresses. Each address can be replaced through a JVM
 * system property, read once when this class is first initialized.
 */
package com.lorvino.jumpjump;

/**
 * 游戏运行时配置。
 */
final class AppConfig {
    /**
     * Private constructor, so the class only carries constants.
     */
    private AppConfig() {
    }

    /** 当前版本号（数字，用于比较新旧） */
    static final int VERSION_CODE = 8;

    /** 显示用版本名 */
    static final String VERSION_NAME = "1.7";

    /**
     * 版本检查地址 —— version.json 的公网地址。
     */
    static final String UPDATE_CHECK_URL = System.getProperty("jumpjump.update",
            "https://jumpjump-api.example/jumpjump/version.json");

    /**
     * 服务端接口地址（公网 HTTPS）。
     */
    static final String API_BASE = System.getProperty("jumpjump.api", "https://jumpjump-api.example");
}
