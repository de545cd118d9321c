/*
 * Builds a sorted list of countries from libphonenumber once per process. It serves that list both
 * as the items of a spinner and through static lookups. Adapter positions and the indexes the
 * static methods return refer to the same list, so an index from getIndex or getCodeToIndex points
 * at the matching spinner row.
 */
package com.alvifen.messagingapp.login;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Spinner adapter over every country libphonenumber knows, sorted by the country's display name.
 * An item reads "Turkey (+90)"; getCode takes such an item or an ISO region code.
 */
public class CountryCodes extends ArrayAdapter<String> {

    /**
     * Static and built when the class loads, so every adapter and lookup shares one order. Display
     * names come from the default locale in force at that moment.
     */
    private static final List<Country> countries = loadCountries();

    public CountryCodes(Context context) {
        super(context, android.R.layout.simple_spinner_item, getItems());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private static List<String> getItems() {
        List<String> items = new ArrayList<>();
        for (Country country : countries) {
            items.add(country.item);
        }
        return items;
    }

    /**
     * Calling code without '+' for a spinner item or an ISO region code in either case ("tr"
     * gives "90"); "" when nothing matches.
     */
    public static String getCode(String country) {
        for (Country c : countries) {
            // Example: "Turkey (+90)" matches by item, and "TR" or "tr" match by region; all give
            // "90". An item string matches only if it was built in the same display language.
            if (c.item.equals(country) || c.region.equalsIgnoreCase(country)) {
                return c.code;
            }
        }
        return "";
    }

    /**
     * Position of the country with this ISO region code, in either case; -1 when unknown.
     */
    public static int getIndex(String region) {
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).region.equalsIgnoreCase(region)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First position whose calling code is this code (without '+'); -1 when none has it.
     */
    public static int getCodeToIndex(String code) {
        for (int i = 0; i < countries.size(); i++) {
            // Several regions can share a code, such as 1; the one whose name sorts first wins.
            if (countries.get(i).code.equals(code)) {
                return i;
            }
        }
        return -1;
    }

    private static List<Country> loadCountries() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        List<Country> list = new ArrayList<>();
        for (String region : phoneUtil.getSupportedRegions()) {
            // A Locale with an empty language and this region gives, through getDisplayCountry,
            // the country's name in the device's default language.
            String name = new Locale("", region).getDisplayCountry();
            String code = String.valueOf(phoneUtil.getCountryCodeForRegion(region));
            list.add(new Country(region, name, code));
        }
        final Collator collator = Collator.getInstance();
        // Equal names fall back to the region code, so the order never depends on the set's order.
        Collections.sort(list, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                int result = collator.compare(a.name, b.name);
                return result != 0 ? result : a.region.compareTo(b.region);
            }
        });
        return list;
    }

    private static class Country {
        final String region;
        final String name;
        final String code;
        final String item;

        Country(String region, String name, String code) {
            this.region = region;
            this.name = name;
            this.code = code;
            // item is computed once, so getItems and getCode compare exactly the same string.
            this.item = name + " (+" + code + ")";
        }
    }
}
