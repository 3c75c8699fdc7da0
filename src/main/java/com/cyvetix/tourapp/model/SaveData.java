/*
 * Holder that pairs a fixed string key with a string payload for offline caching. It can be built
 * empty and filled through the setters, or filled in one step by the two-argument constructor.
 */
package com.cyvetix.tourapp.model;

/**
 * 离线数据缓存model
 */
public class SaveData {

    //不变的键值
    private String saveKey;

    //存储的对象
    private String saveData;

    public SaveData(){

    }

    public SaveData(String saveKey, String saveData) {
        this.saveKey = saveKey;
        this.saveData = saveData;
    }

    public String getSaveKey() {
        return saveKey;
    }

    public void setSaveKey(String saveKey) {
        this.saveKey = saveKey;
    }

    public String getSaveData() {
        return saveData;
    }

    public void setSaveData(String saveData) {
        this.saveData = saveData;
    }
}
