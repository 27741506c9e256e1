package de.pridanex.core.microservices.printserver;

import org.json.JSONObject;

/**
 * Nachbearbeitung eines Druckauftrags nach dem Erzeugen des PDF.
 *
 * @param archive das PDF dauerhaft im Dateiserver ablegen; sonst wird es nach
 *                {@link PrintService#TEMPORARY_FILE_DAYS} Tagen gelöscht
 */
public record PostProcessingData(boolean archive) {

    /**
     * A missing object or key gives archive = false, so the PDF is deleted automatically.
     */
    public static PostProcessingData fromJSON(JSONObject json) {
        return new PostProcessingData(json != null && json.optBoolean("archive", false));
    }
}
