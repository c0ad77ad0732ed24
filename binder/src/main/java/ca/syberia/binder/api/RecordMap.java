/*
 * Defines the CSV columns: each constant's ordinal is its column index in the row arrays filled by
 * addRecordValues, so declaration order sets column order. Each constructor builds its header and
 * appends it to COMMENT_HEADER.
 */
package ca.syberia.binder.api;

public enum RecordMap {

        NETWORK_CODE, STATION_CODE, LOCATION_CODE, CHANNEL_CODE, CHANNEL_INDEX,
        NETWORK_NAME, STATION_NAME, LATITUDE, LONGITUDE, ALTITUDE, AZIMUTH, DIP,
        INSTRUMENT_MODEL, INSTRUMENT_SERIAL("instrument serial no."),
        INSTRUMENT_NAME, SENSOR_NAME, SAMPLE_RATE,
        START_TIME("valid start time"),
        END_TIME("valid end time"), RESPONSE_URI;

        private final String m_header;
        /**
         * Must stay without an initializer, because static initializers run after the constants
         * are built and would overwrite the header the constructors assembled, such as "network
         * code, station code, location code, ...".
         */
        public static String COMMENT_HEADER;


        RecordMap() {
            String header = toString().replace('_', ' ').toLowerCase();
            addTextToHeader(header);
            m_header = header;
        }

        RecordMap(String text) {
            addTextToHeader(text);
            m_header = text;
        }

        public String getHeader() {
            return m_header;
        }

        private void addTextToHeader(String text) {
            if (COMMENT_HEADER == null) {
                COMMENT_HEADER = text;
            } else {
                COMMENT_HEADER += ", " + text;
            }
        }
    }
