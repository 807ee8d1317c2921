/*
 * Stand-in for Google's web calls the app makes (Street View image, place autocomplete,
 * geocoding), served by the stand-in API server under /maps/api/. Google can't be called here, so
 * they are answered from the small address table the stand-in holds, in Google's JSON shapes.
 */
package com.dalvazo.standin;

import static com.dalvazo.standin.Catalogue.m;

import com.dalvazo.standin.Catalogue.Address;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers Google's Street View, place autocomplete and geocoding calls from the catalogue's
 * address table, not Google's data, and never reads a key parameter, which Google's services
 * require.
 */
final class Google {

    private Google() {
    }

    static Object handle(StandInServer.Req r, Catalogue c) {
        switch (r.path.substring("/maps/api/".length())) {
            case "streetview":
                return streetView(r);
            case "place/autocomplete/json":
                return autocomplete(r.p("input"), c);
            case "geocode/json":
                return geocode(r, c);
            default:
                throw new State.HttpError(404, "Not found");
        }
    }

    /** A solid image of the requested size whose colour follows the location. */
    private static StandInServer.Reply streetView(StandInServer.Req r) {
        int w = 300, h = 300, rgb = 0x9e9e9e;
        try {
            String[] size = r.p("size").split("x");
            w = Math.max(1, Math.min(640, Integer.parseInt(size[0].trim())));
            h = Math.max(1, Math.min(640, Integer.parseInt(size[1].trim())));
        } catch (RuntimeException e) {
            // Google's default size stays
        }
        try {
            String[] at = r.p("location").split(",");
            double lat = Double.parseDouble(at[0].trim()), lng = Double.parseDouble(at[1].trim());
            // Google returns a street photograph; this gives one solid colour, so a location,
            // rounded to thousandths of a degree, always gets the same hue.
            rgb = Color.HSBtoRGB((float) Math.abs((Math.round(lat * 1000) * 31 + Math.round(lng * 1000)) % 360) / 360f, 0.45f, 0.8f);
        } catch (RuntimeException e) {
            // no imagery for an unreadable location: grey
        }
        return new StandInServer.Reply(200, "image/png", png(w, h, rgb), null);
    }

    static byte[] png(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Addresses where every word of the text starts a word of the address. */
    private static List<Address> find(String text, Catalogue c) {
        List<String> words = new ArrayList<>(Arrays.asList(Catalogue.words(text).split(" ")));
        words.removeAll(List.of("usa", "us", ""));
        List<Address> found = new ArrayList<>();
        for (Address a : c.addresses) {
            List<String> own = Arrays.asList(Catalogue.words(a.formatted() + " " + a.zip().stateName()).split(" "));
            if (!words.isEmpty() && words.stream().allMatch(w -> own.stream().anyMatch(o -> o.startsWith(w)))) {
                found.add(a);
            }
        }
        return found;
    }

    private static Map<String, Object> autocomplete(String input, Catalogue c) {
        if (input == null || input.isBlank()) {
            return m("status", "INVALID_REQUEST", "error_message", "Missing the input parameter.", "predictions", List.of());
        }
        List<Object> predictions = new ArrayList<>();
        for (Address a : find(input, c)) {
            // Predictions carry only description, place_id, types and terms, with an offset on the
            // first term alone, while Google's also have matched_substrings, structured_formatting
            // and an offset on every term.
            predictions.add(m("description", a.line() + ", " + a.zip().city() + ", " + a.zip().state() + ", USA",
                    "place_id", a.id(), "types", List.of("street_address"), "terms", List.of(m("offset", 0, "value", a.line()),
                            m("value", a.zip().city()), m("value", a.zip().state()), m("value", "USA"))));
        }
        return m("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", predictions);
    }

    private static Map<String, Object> geocode(StandInServer.Req r, Catalogue c) {
        List<Address> found = new ArrayList<>();
        if (r.p("place_id") != null) {
            c.addresses.stream().filter(a -> a.id().equals(r.p("place_id"))).forEach(found::add);
        } else if (r.p("address") != null) {
            found = find(r.p("address"), c);
        } else if (r.p("latlng") != null) {
            try {
                String[] at = r.p("latlng").split(",");
                double lat = Double.parseDouble(at[0].trim()), lng = Double.parseDouble(at[1].trim());
                // Reverse geocoding here gives at most one address, the nearest under 25 miles,
                // where Google can return several results of different types.
                c.addresses.stream().min(Comparator.comparingDouble(a -> Catalogue.miles(lat, lng, a.lat(), a.lng())))
                        .filter(a -> Catalogue.miles(lat, lng, a.lat(), a.lng()) < 25).ifPresent(found::add);
            } catch (RuntimeException e) {
                return m("status", "INVALID_REQUEST", "error_message", "Invalid latlng parameter.", "results", List.of());
            }
        } else {
            return m("status", "INVALID_REQUEST", "error_message", "Missing the address, place_id or latlng parameter.",
                    "results", List.of());
        }
        List<Object> results = new ArrayList<>();
        for (Address a : found) {
            Catalogue.Zip z = a.zip();
            results.add(m("address_components", List.of(part(a.number(), a.number(), "street_number"),
                            part(a.street(), a.street(), "route"), part(z.city(), z.city(), "locality", "political"),
                            part(z.county(), z.county(), "administrative_area_level_2", "political"),
                            part(z.stateName(), z.state(), "administrative_area_level_1", "political"),
                            part("United States", "US", "country", "political"), part(z.zip(), z.zip(), "postal_code")),
                    "formatted_address", a.formatted(), "place_id", a.id(), "types", List.of("street_address"),
                    "geometry", m("location", m("lat", a.lat(), "lng", a.lng()), "location_type", "ROOFTOP")));
        }
        return m("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
    }

    private static Map<String, Object> part(String longName, String shortName, String... types) {
        return m("long_name", longName, "short_name", shortName, "types", List.of(types));
    }
}
