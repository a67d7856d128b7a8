/*
 * Converts between free-text country names and Country values in both directions, using static
 * methods only and no shared state. The input side lower-cases its argument and falls back to DE,
 * while the output side falls back to "other". The two fallbacks do not mirror each other, so a
 * null Country sent through toString and back comes out as GB, not null.
 */
package com.hg.hagerpilot.handover.services.impl;

import com.hg.hagerpilot.handover.enums.Country;

public class CountryMapper {

    /**
     * Private so the class is used only through its static methods.
     */
    private CountryMapper() {

    }

    /**
     * Retrieve the enum {@link Country} from a string
     *
     * @param countryAsString the country as string
     * @return the {@link Country} associated to the given string
     */
    public static Country fromString(String countryAsString) {
        // Default for null and for any name not listed below; for example "Poland" or "" both
        // yield DE.
        Country country = Country.DE;
        if (countryAsString != null) {
            // Lower-casing makes the match case-insensitive: "Germany", "GERMANY" and "germany"
            // all map to DE.
            switch (countryAsString.toLowerCase()) {
                case "germany":
                    country = Country.DE;
                    break;
                case "uae":
                    country = Country.AE;
                    break;
                case "austria":
                    country = Country.AT;
                    break;
                case "belgium":
                    country = Country.BE;
                    break;
                case "italy":
                    country = Country.IT;
                    break;
                case "france":
                    country = Country.FR;
                    break;
                case "netherlands":
                    country = Country.NL;
                    break;
                case "norway":
                    country = Country.NO;
                    break;
                // Two names share GB, so fromString("other") and fromString("england") both give
                // GB, while toString(GB) gives only "england".
                case "other":
                case "england":
                    country = Country.GB;
                    break;
                case "spain":
                    country = Country.ES;
                    break;
                case "sweden":
                    country = Country.SE;
                    break;
                case "portugal":
                    country = Country.PT;
                    break;
                case "switzerland":
                    country = Country.CH;
                    break;
                default:
            }
        }
        // Never null: the worst case is the DE default.
        return country;
    }

    /**
     * Retrieve the string associated to a {@link Country}
     *
     * @param country the country as an enum
     * @return the string associated to the given {@link Country}
     */
    public static String toString(Country country) {
        // Returned for a null country and for any constant without a case below.
        String countryAsString = "other";
        if (country != null) {
            switch (country) {
                // Each case returns the lower-case name that fromString accepts, so these pairs
                // round-trip.
                case GB:
                    countryAsString = "england";
                    break;
                case DE:
                    countryAsString = "germany";
                    break;
                case AE:
                    countryAsString = "uae";
                    break;
                case AT:
                    countryAsString = "austria";
                    break;
                case BE:
                    countryAsString = "belgium";
                    break;
                case IT:
                    countryAsString = "italy";
                    break;
                case FR:
                    countryAsString = "france";
                    break;
                case NL:
                    countryAsString = "netherlands";
                    break;
                case NO:
                    countryAsString = "norway";
                    break;
                case ES:
                    countryAsString = "spain";
                    break;
                case SE:
                    countryAsString = "sweden";
                    break;
                case PT:
                    countryAsString = "portugal";
                    break;
                case CH:
                    countryAsString = "switzerland";
                    break;
                default:
            }
        }
        return countryAsString;
    }
}
