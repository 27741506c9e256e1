/*
 * Holds one record of ten nullable fields that Jackson reads and writes as JSON, and offers a
 * builder as a second way to fill it. Jackson uses the no-argument constructor and the setters.
 * The builder collects values in its own fields, and build() hands them all at once to the
 * all-arguments constructor. The date travels as a plain digit string, and the running number
 * travels under the hyphenated JSON name "laufende-nummer". The annotation on each field is
 * repeated on its setter and on its builder method, so a format change has to be made in all three
 * places.
 */
package de.lanvotix.data.types;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

public class DELP {

    /**
     * The pattern gives 16 digits with no separators: two each for day, month, hour, minute and
     * second, four for the year, and two fraction digits. On writing, any precision finer than two
     * fraction digits is dropped.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "ddMMyyyyHHmmssSS")
    private LocalDateTime datum;

    /**
     * A hyphenated key cannot be a Java name, so this maps it. Without the annotation Jackson
     * would expect "laufendeNummer". As an Integer, the value stays null when the key is absent.
     */
    @JsonProperty("laufende-nummer")
    private Integer laufendeNummer;
    private String herkunft;
    private Integer id;
    private String key;
    private String kuerzel;
    private String programm;
    private String bemerkung;
    private String name1;
    private String ort;

    /**
     * Starts an empty builder, so any field the caller never sets is null in the built object.
     */
    public static DELPBuilder builder() {
        return new DELPBuilder();
    }

    public LocalDateTime getDatum() {
        return this.datum;
    }

    public Integer getLaufendeNummer() {
        return this.laufendeNummer;
    }

    public String getHerkunft() {
        return this.herkunft;
    }

    public Integer getId() {
        return this.id;
    }

    public String getKey() {
        return this.key;
    }

    public String getKuerzel() {
        return this.kuerzel;
    }

    public String getProgramm() {
        return this.programm;
    }

    public String getBemerkung() {
        return this.bemerkung;
    }

    public String getName1() {
        return this.name1;
    }

    public String getOrt() {
        return this.ort;
    }

    /**
     * Repeats the field's pattern so that reading through the setter parses the same 16-digit form
     * that writing produces.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "ddMMyyyyHHmmssSS")
    public void setDatum(LocalDateTime datum) {
        this.datum = datum;
    }

    @JsonProperty("laufende-nummer")
    public void setLaufendeNummer(Integer laufendeNummer) {
        this.laufendeNummer = laufendeNummer;
    }

    public void setHerkunft(String herkunft) {
        this.herkunft = herkunft;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setKuerzel(String kuerzel) {
        this.kuerzel = kuerzel;
    }

    public void setProgramm(String programm) {
        this.programm = programm;
    }

    public void setBemerkung(String bemerkung) {
        this.bemerkung = bemerkung;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public void setOrt(String ort) {
        this.ort = ort;
    }

    /**
     * Used by Jackson before it calls the setters, and leaves every field null.
     */
    public DELP() {}

    /**
     * The parameters follow the field order that build() relies on. Several Integer and String
     * parameters sit next to each other, so swapping two of them still compiles and silently mixes
     * up values.
     */
    public DELP(LocalDateTime datum, Integer laufendeNummer, String herkunft, Integer id, String key, String kuerzel, String programm, String bemerkung, String name1, String ort) {
        this.datum = datum;
        this.laufendeNummer = laufendeNummer;
        this.herkunft = herkunft;
        this.id = id;
        this.key = key;
        this.kuerzel = kuerzel;
        this.programm = programm;
        this.bemerkung = bemerkung;
        this.name1 = name1;
        this.ort = ort;
    }

    /**
     * Mutable and reusable. Each build() makes a new DELP from the builder's current values, so
     * two calls give two separate objects with equal contents.
     */
    public static class DELPBuilder {

        private LocalDateTime datum;
        private Integer laufendeNummer;
        private String herkunft;
        private Integer id;
        private String key;
        private String kuerzel;
        private String programm;
        private String bemerkung;
        private String name1;
        private String ort;

        /**
         * Package-private, so callers outside this package get a builder only through
         * DELP.builder().
         */
        DELPBuilder() {
        }

        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "ddMMyyyyHHmmssSS")
        public DELPBuilder datum(LocalDateTime datum) {
            this.datum = datum;
            return this;
        }

        @JsonProperty("laufende-nummer")
        public DELPBuilder laufendeNummer(Integer laufendeNummer) {
            this.laufendeNummer = laufendeNummer;
            return this;
        }

        public DELPBuilder herkunft(String herkunft) {
            this.herkunft = herkunft;
            return this;
        }

        public DELPBuilder id(Integer id) {
            this.id = id;
            return this;
        }

        public DELPBuilder key(String key) {
            this.key = key;
            return this;
        }

        public DELPBuilder kuerzel(String kuerzel) {
            this.kuerzel = kuerzel;
            return this;
        }

        public DELPBuilder programm(String programm) {
            this.programm = programm;
            return this;
        }

        public DELPBuilder bemerkung(String bemerkung) {
            this.bemerkung = bemerkung;
            return this;
        }

        public DELPBuilder name1(String name1) {
            this.name1 = name1;
            return this;
        }

        public DELPBuilder ort(String ort) {
            this.ort = ort;
            return this;
        }

        /**
         * Passes the values in the all-arguments constructor's order, and passes them unchecked,
         * so nulls go through as nulls.
         */
        public DELP build() {
            return new DELP(this.datum, this.laufendeNummer, this.herkunft, this.id, this.key, this.kuerzel, this.programm, this.bemerkung, this.name1, this.ort);
        }

        @Override
        public String toString() {
            // String concatenation prints unset values as "null".
            return "DELP.DELPBuilder(datum=" + this.datum + ", laufendeNummer=" + this.laufendeNummer + ", herkunft=" + this.herkunft + ", id=" + this.id + ", key=" + this.key + ", kuerzel=" + this.kuerzel + ", programm=" + this.programm + ", bemerkung=" + this.bemerkung + ", name1=" + this.name1 + ", ort=" + this.ort + ")";
        }
    }
}
