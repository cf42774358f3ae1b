// Stand-in for the game's API type com.fs.starfarer.api.SettingsAPI: only the members the mod calls.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

public interface SettingsAPI {
    CustomPanelAPI createCustom(float width, float height, CustomUIPanelPlugin plugin);
    float getScreenWidth();
    float getScreenHeight();
    int getScreenWidthPixels();
    int getScreenHeightPixels();
    float getScreenScaleMult();
    Color getBasePlayerColor();
    String getString(String key);
    String getSpriteName(String category, String id);
    void loadTexture(String path) throws IOException;
    void loadFont(String path) throws IOException;
    String loadText(String path, String modId) throws IOException;
    JSONObject loadJSON(String path, String modId) throws IOException, JSONException;
    boolean fileExistsInCommon(String name);
    JSONObject readJSONFromCommon(String name, boolean withMods) throws IOException, JSONException;
    void writeJSONToCommon(String name, JSONObject json, boolean withMods) throws IOException;
    List<WeaponSpecAPI> getAllWeaponSpecs();
    List<HullModSpecAPI> getAllHullModSpecs();
}
