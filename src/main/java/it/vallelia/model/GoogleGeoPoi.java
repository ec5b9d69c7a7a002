/*
 * Turns a geocoding result into a Poi at its location with the configured location icon; the id
 * comes from the result's hashCode, tracking from the address.
 */
package it.vallelia.model;

import it.vallelia.model.geocode.GecodeResult;
import it.vallelia.util.RuntimeData;

public class GoogleGeoPoi extends Poi {
    public GoogleGeoPoi(GecodeResult gg) {
        pun_id = "Address_" + gg.hashCode();
        pun_nome = gg.formatted_address;
        setPun_icona(RuntimeData.getConfig().location_icona);
        pun_lat = gg.geometry.location.lat;
        pun_lon = gg.geometry.location.lng;
    }

    @Override
    public String getTrackId() {
        return pun_nome;
    }
}
