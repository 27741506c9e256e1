package de.pridanex.core.microservices.printserver;

import org.json.JSONObject;

/**
 * Nachbearbeitung eines Druckauftrags nach dem Erzeugen des PDF.
 *
 * @param archive         das PDF dauerhaft im Dateiserver ablegen; sonst wird es nach
 *                        {@link PrintService#TEMPORARY_FILE_DAYS} Tagen gelöscht
 * @param fileDescription Beschreibung, unter der das PDF abgelegt wird
 */
public record PostProcessingData(boolean archive, String fileDescription) {

    public static PostProcessingData fromJSON(JSONObject json) {
        if (json == null) {
            return new PostProcessingData(false, null);
        }
        return new PostProcessingData(json.optBoolean("archive", false), json.optString("fileDescription", null));
    }
}
