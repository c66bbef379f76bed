// Stand-in for the index server's API (host side); not part of the plug-in.
package de.elo.ix.client;

import java.util.HashMap;
import java.util.Map;

public class MapData {
    private Map<String, MapValue> mapItems = new HashMap<>();
    private KeyValue[] items = new KeyValue[0];

    public Map<String, MapValue> getMapItems() { return mapItems; }
    public void setMapItems(Map<String, MapValue> mapItems) { this.mapItems = mapItems; }
    public KeyValue[] getItems() { return items; }
    public void setItems(KeyValue[] items) { this.items = items; }
}
