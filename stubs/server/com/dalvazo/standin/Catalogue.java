/*
 * Stand-in for the app's API server (and Google's web calls): the data it holds. The real server
 * can't be had here, so a small catalogue of services, question trees, zip codes, addresses, pros,
 * promo codes and surveys stands in for its database.
 */
package com.dalvazo.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Catalogue {

    /** id|title|occupation|flags (c core, h HD subtask, u unlaunched)|search words|median $|sigma|quotes|questions. */
    private static final String SUBTASKS = """
            580|Interior painting|Painter|c|interior paint painting walls room indoor|350|0.5|2140|I need ___ room(s) painted.=1,2,3,4 or more|+Paint the ___.=walls,ceiling,trim,Other*|^Anything else the pro should know?
            590|Exterior painting|Painter|c|exterior paint painting outside siding|1800|0.6|860|My home has ___ floor(s).=1,2,3 or more|+Paint the ___.=siding,trim,deck,Other*|^Anything else the pro should know?
            670|House cleaning|House cleaner|c|house home clean cleaning maid|140|0.4|5120|My home has ___ bedroom(s).=1,2,3,4 or more|+Clean the ___.=kitchen,bathrooms,floors,windows,Other*|I'd like the cleaning ___.=once,every week,every two weeks,every month|^Anything else the pro should know?
            1450|Lawn mowing|Gardener|c|lawn mow mowing grass yard|60|0.4|3300|My lawn is ___.=small (under 1/4 acre),medium (1/4 to 1/2 acre),large (over 1/2 acre)|I need mowing ___.=once,every week,every two weeks|^Anything else the pro should know?
            1460|Fall yard cleanup|Gardener|c|fall yard leaves leaf cleanup raking|220|0.5|940|+Clean up the ___.=leaves,flower beds,branches,Other*|^Anything else the pro should know?
            1470|Gutter cleaning|Gardener|c|gutter clean cleaning roof|160|0.4|1210|My home has ___ floor(s).=1,2,3 or more|^Anything else the pro should know?
            1170|Drywall/sheetrock repair|Carpenter|c|drywall sheetrock wall hole patch repair|250|0.5|1730|The damage is ___.=a small hole,a large hole,water damage,Other*|^Anything else the pro should know?
            1180|Door repair|Carpenter|c|door fix repair hinge lock|180|0.5|880|The door is ___.=an interior door,an exterior door,a sliding door,Other*|+The door ___.=sticks,will not latch,is damaged,Other*|^Anything else the pro should know?
            1190|Attic ladder installation|Carpenter|c|attic ladder install installation stairs|450|0.4|310|^Tell the pro about your attic opening.
            1200|Fence build|Carpenter|c|fence build fencing install|2400|0.6|520|The fence is ___ feet long.=under 50,50 to 150,over 150|The fence is made of ___.=wood,vinyl,chain link,Other*|^Anything else the pro should know?
            3080|Handyman services|Handyman|c|handyman odd jobs repair fix help|200|0.6|4410|+I need help with ___.=furniture assembly,hanging pictures or shelves,small repairs,Other*|^Anything else the pro should know?
            3090|Tile repair|Handyman|c|tile grout repair fix floor|300|0.5|640|The tile is on the ___.=floor,wall,backsplash,Other*|^Anything else the pro should know?
            3100|Garage door repair|Handyman|ch|garage door opener fix repair spring|240|0.5|700|+The garage door ___.=will not open,is noisy,opener is broken,Other*|^Anything else the pro should know?
            2010|Unclog drain|Plumber|c|unclog drain clog clogged sink pipe|150|0.4|2650|The clogged drain is in the ___.=kitchen sink,bathroom sink,shower or tub,toilet,Other*|^Anything else the pro should know?
            2020|Faucet installation|Plumber|c|faucet install installation fix leak leaking tap|190|0.4|1490|The faucet is in the ___.=kitchen,bathroom,Other*|I ___ the new faucet.=have,need the pro to buy|^Anything else the pro should know?
            2030|Garbage disposal installation|Plumber|ch|garbage disposal install installation|210|0.4|980|I ___ the new disposal.=have,need the pro to buy|^Anything else the pro should know?
            2040|Sink installation|Plumber|c|sink install installation basin|320|0.5|760|The sink is in the ___.=kitchen,bathroom,laundry room,Other*|^Anything else the pro should know?
            1610|Light fixture installation|Electrician|c|light fixture lamp install installation|170|0.4|1820|I need ___ fixture(s) installed.=1,2,3 or more|The fixture goes ___.=on the ceiling,on a wall,outdoors|^Anything else the pro should know?
            1620|Ceiling fan installation|Electrician|ch|ceiling fan install installation|230|0.4|1340|There ___ wiring for the fan.=is existing,is no|^Anything else the pro should know?
            1630|Outlet installation|Electrician|c|outlet socket plug install installation|160|0.4|1100|I need ___ outlet(s).=1,2,3 or more|^Anything else the pro should know?
            4010|Kitchen remodel|General contractor|ch|kitchen remodel renovation cabinets countertops|18000|0.7|430|+I want to replace the ___.=cabinets,countertops,floors,appliances,Other*|^Anything else the pro should know?
            5010|Roof replacement|Roofer||roof roofing shingles replace|9500|0.5|390|^Tell the pro about your roof.
            5020|Pool cleaning|Pool service|cu|pool swimming clean cleaning|120|0.4|250|^Tell the pro about your pool.
            """;

    /** zip|city|state|state name|county|lat|lng|flags (l launched, m choose-pros flow, t HD pro search). */
    private static final String ZIPS = """
            62701|Springfield|IL|Illinois|Sangamon County|39.8017|-89.6437|l
            62702|Springfield|IL|Illinois|Sangamon County|39.8250|-89.6470|l
            60611|Chicago|IL|Illinois|Cook County|41.8960|-87.6180|lt
            80205|Denver|CO|Colorado|Denver County|39.7590|-104.9660|lm
            80206|Denver|CO|Colorado|Denver County|39.7310|-104.9530|lm
            30309|Atlanta|GA|Georgia|Fulton County|33.7980|-84.3880|lt
            98101|Seattle|WA|Washington|King County|47.6100|-122.3360|
            04101|Portland|ME|Maine|Cumberland County|43.6590|-70.2570|
            """;

    /** place id|number|street|zip|lat|lng. */
    private static final String ADDRESSES = """
            place-1|12|Main St|62701|39.8017|-89.6437
            place-2|480|Oak Ave|62702|39.8250|-89.6470
            place-3|77|E Walton Pl|60611|41.9000|-87.6250
            place-4|2150|Pine St|80205|39.7590|-104.9660
            place-5|915|Clayton St|80206|39.7310|-104.9530
            place-6|1400|Peachtree St NE|30309|33.7920|-84.3860
            place-7|301|Harbor Blvd|98101|47.6080|-122.3350
            place-8|55|Maple Rd|04101|43.6600|-70.2600
            """;

    static final Map<String, Object> PRO_SURVEY = m("on_time", "Did the pro arrive on time?",
            "on_budget", "Was the job done on budget?", "clean", "Did the pro clean up afterwards?",
            "recommend", "Would you hire this pro again?");
    static final Map<String, Object> NOT_HIRED_SURVEY = m("price", "Was the price too high?",
            "slow", "Did the pro respond too slowly?", "other_pro", "Did you hire another pro?",
            "not_needed", "Did you decide not to do the job?");
    static final Map<String, Integer> PROMO_CODES = Map.of("WELCOME10", 10, "SPRING25", 25);
    static final String[][] FAQ = {
            {"How does it work?", "Tell us what you need done, and pros near you send you their estimates. Compare them, message the pros and hire the one you like."},
            {"What does it cost?", "Posting a request is free. You pay the pro you hire, in the app or any other way you agree on."},
            {"Are the pros checked?", "Each profile shows the pro's licences, insurance, bond and background check, with reviews from customers."},
            {"Something went wrong with a payment.", "Open the response, tap Issue with charge on the payment and tell us what happened."}};
    static final int SERVICE_RADIUS = 50;

    record Zip(String zip, String city, String state, String stateName, String county, double lat, double lng,
               boolean launched, boolean medium, boolean thd) {
    }

    record Address(String id, String number, String street, Zip zip, double lat, double lng) {
        String line() {
            return number + " " + street;
        }

        String formatted() {
            return line() + ", " + zip.city() + ", " + zip.state() + " " + zip.zip() + ", USA";
        }
    }

    static final class Subtask {
        long id;
        String title, occupation, words;
        boolean core, hd, unlaunched;
        int median, quotes;
        double sigma;
        final List<Map<String, Object>> questions = new ArrayList<>();

        Map<String, Object> question(String id) {
            for (Map<String, Object> q : questions) {
                if (q.get("id").equals(id)) {
                    return q;
                }
            }
            return null;
        }

        Map<String, Object> json() {
            return m("id", id, "title", title, "occupation", occupation, "core", core, "hd_subtask", hd,
                    "unlaunched", unlaunched, "request_question_id", questions.get(0).get("id"), "questions", questions);
        }
    }

    static final class Pro {
        long id;
        long insured, bonded;
        String name, business, owner, zip, phone, details, website = "", facebook = "", bbb = "";
        List<String> occupations, skills, services;
        boolean background, hd;
        int customers, portfolio;
        final List<Map<String, Object>> licences = new ArrayList<>(), testimonials = new ArrayList<>(),
                reviews = new ArrayList<>(), ratings = new ArrayList<>();

        Pro cover(long insuredAmt, long bondedAmt, boolean checked, boolean hdCertified, int customerCount, int photos) {
            insured = insuredAmt;
            bonded = bondedAmt;
            background = checked;
            hd = hdCertified;
            customers = customerCount;
            portfolio = photos;
            return this;
        }

        Pro links(String site, String fb, String bbbLink) {
            website = site;
            facebook = fb;
            bbb = bbbLink;
            return this;
        }

        Pro lic(String number, String type, String expires, String state) {
            licences.add(m("license_number", number, "license_type", type, "expiration_date", expires, "licensed_state", state));
            return this;
        }

        Pro tst(String author, String content) {
            testimonials.add(m("author", author, "content", content));
            return this;
        }

        Pro rev(String author, String content, int rating, String date) {
            reviews.add(m("author", author, "content", content, "rating", rating, "date", date));
            return this;
        }

        Pro tp(String source, int rating, int count, String link) {
            ratings.add(m("source", source, "avg_rating", rating, "review_count", count, "link", link));
            return this;
        }

        int avgRating() {
            return (int) Math.round(reviews.stream().mapToInt(r -> (Integer) r.get("rating")).average().orElse(0));
        }
    }

    final List<Subtask> subtasks = new ArrayList<>();
    final Map<String, Zip> zips = new LinkedHashMap<>();
    final List<Address> addresses = new ArrayList<>();
    final Map<Long, Pro> pros = new LinkedHashMap<>();

    Catalogue() {
        for (String line : SUBTASKS.strip().split("\n")) {
            String[] f = line.split("\\|");
            Subtask s = new Subtask();
            s.id = Long.parseLong(f[0]);
            s.title = f[1];
            s.occupation = f[2];
            s.core = f[3].contains("c");
            s.hd = f[3].contains("h");
            s.unlaunched = f[3].contains("u");
            s.words = words(f[1] + " " + f[2] + " " + f[4]);
            s.median = Integer.parseInt(f[5]);
            s.sigma = Double.parseDouble(f[6]);
            s.quotes = Integer.parseInt(f[7]);
            for (int i = 8; i < f.length; i++) {
                String next = i + 1 < f.length ? s.id + "-1-" + (i - 6) : null;
                String[] qa = f[i].split("=");
                List<Map<String, Object>> answers = new ArrayList<>();
                String[] texts = qa.length > 1 ? qa[1].split(",") : new String[0];
                for (int k = 0; k < texts.length; k++) {
                    answers.add(m("id", String.valueOf(k + 1), "text", texts[k], "next_id", next));
                }
                s.questions.add(m("id", s.id + "-1-" + (i - 7), "text", qa[0], "answers", answers));
            }
            subtasks.add(s);
        }
        for (String line : ZIPS.strip().split("\n")) {
            String[] f = (line + " ").split("\\|");
            zips.put(f[0], new Zip(f[0], f[1], f[2], f[3], f[4], Double.parseDouble(f[5]), Double.parseDouble(f[6]),
                    f[7].contains("l"), f[7].contains("m"), f[7].contains("t")));
        }
        for (String line : ADDRESSES.strip().split("\n")) {
            String[] f = line.split("\\|");
            addresses.add(new Address(f[0], f[1], f[2], zips.get(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5])));
        }
        pro(101, "Lee Plumbing & Drain", "Lee Plumbing & Drain LLC", "Ann Lee", "62701", "555-010-0101",
                "Plumber,Handyman,Electrician", "Drain cleaning,Faucets,Water heaters,Garbage disposals",
                "Unclog drain,Faucet installation,Sink installation,Garbage disposal installation",
                "Family plumbing business serving Springfield for 20 years. Same-day service for clogs and leaks.")
                .cover(1000000, 0, true, false, 214, 2)
                .links("http://www.leeplumbing.example", "", "http://www.bbb.example/lee-plumbing")
                .lic("PL-058-0042817", "Plumbing contractor", "2026-12-31", "IL")
                .tst("Carol J.", "Ann found the leak two other plumbers missed.")
                .rev("Bob M.", "Came the same day and cleared our kitchen drain.", 5, "2015-05-01T10:00:00Z")
                .rev("Dana K.", "Fair price and clean work.", 4, "2015-04-12T16:20:00Z")
                .rev("Luis P.", "Replaced our faucet in under an hour.", 5, "2015-03-03T09:15:00Z")
                .tp("GO", 5, 23, "http://maps.example/lee-plumbing").tp("YP", 4, 11, "http://yellowpages.example/lee-plumbing");
        pro(102, "Brightside Painting", "Brightside Painting Co.", "Marco Diaz", "62702", "555-010-0102",
                "Painter,Carpenter,Handyman", "Interior painting,Exterior painting,Drywall repair,Trim",
                "Interior painting,Exterior painting,Drywall/sheetrock repair",
                "Careful painters who move the furniture, cover the floors and clean up every day.")
                .cover(500000, 25000, true, true, 96, 3)
                .links("http://www.brightsidepainting.example", "http://www.facebook.example/brightsidepainting", "")
                .lic("HIC-2231", "Home improvement contractor", "2027-06-30", "IL")
                .tst("Priya S.", "Our living room looks brand new.").tst("Tom W.", "On time and on budget.")
                .rev("Priya S.", "Neat, quick and friendly crew.", 5, "2015-05-20T14:00:00Z")
                .rev("Greg H.", "Good work but started a day late.", 3, "2015-02-11T11:30:00Z")
                .tp("YH", 4, 8, "http://local.example/brightside");
        pro(103, "Prairie Lawn & Garden", "Prairie Lawn & Garden", "Tess Nolan", "62702", "555-010-0103",
                "Gardener,House cleaner", "Lawn mowing,Leaf removal,Gutter cleaning,House cleaning",
                "Lawn mowing,Fall yard cleanup,Gutter cleaning,House cleaning",
                "Weekly lawn care and seasonal cleanups with our own equipment.")
                .cover(0, 0, false, false, 41, 1);
        pro(104, "Mile High Handyman", "Mile High Handyman Inc.", "Raj Patel", "80205", "555-010-0104",
                "Handyman,Carpenter,Painter,Electrician,Plumber", "Furniture assembly,Door repair,Light fixtures,Tile repair,Painting",
                "Handyman services,Door repair,Tile repair,Light fixture installation,Interior painting",
                "One call for the small jobs on your list. Licensed, insured and background checked.")
                .cover(1000000, 10000, true, true, 330, 3)
                .links("http://www.milehighhandyman.example", "http://www.facebook.example/milehighhandyman",
                        "http://www.bbb.example/mile-high-handyman")
                .lic("EC-77120", "Electrical contractor", "2026-03-31", "CO").lic("GC-10452", "General contractor", "2025-12-31", "CO")
                .tst("Erin B.", "Raj fixed six things in one visit.")
                .rev("Erin B.", "Fixed our door and hung shelves, very tidy.", 5, "2015-06-02T15:45:00Z")
                .rev("Sam T.", "Good value.", 4, "2015-05-28T10:10:00Z")
                .rev("Nora L.", "Installed three light fixtures quickly.", 5, "2015-04-30T13:00:00Z")
                .rev("Ken D.", "Had to come back once to finish.", 3, "2015-04-01T17:25:00Z")
                .tp("GO", 5, 41, "http://maps.example/mile-high").tp("CG", 4, 6, "http://citysearch.example/mile-high");
        pro(105, "Front Range Cleaners", "Front Range Cleaners LLC", "Kim Bauer", "80206", "555-010-0105",
                "House cleaner,Gardener,Painter", "Deep cleaning,Move-out cleaning,Windows,Yard cleanup",
                "House cleaning,Fall yard cleanup,Lawn mowing,Interior painting", "Bonded cleaning team using eco-friendly products.")
                .cover(250000, 50000, true, false, 187, 2).links("http://www.frontrangecleaners.example", "", "")
                .tst("Alex R.", "Spotless every time.")
                .rev("Alex R.", "Spotless, and they brought their own supplies.", 5, "2015-05-15T12:00:00Z")
                .rev("Jo M.", "Missed the windows once but came back to fix it.", 4, "2015-03-22T08:40:00Z")
                .tp("YP", 4, 15, "http://yellowpages.example/front-range");
        pro(106, "Summit Home Services", "Summit Home Services", "Luis Ortega", "80205", "555-010-0106",
                "Plumber,Electrician,Handyman,Gardener,House cleaner,Carpenter", "Plumbing,Electrical,Fences,Gutters,Cleaning",
                "Unclog drain,Outlet installation,Fence build,Gutter cleaning,House cleaning",
                "Full-service home maintenance crew for Denver homes.")
                .cover(2000000, 0, false, true, 58, 0).links("", "", "http://www.bbb.example/summit-home")
                .lic("PL-C-3381", "Master plumber", "2027-01-31", "CO")
                .rev("Mia F.", "Unclogged two drains and checked our water heater.", 4, "2015-05-05T16:00:00Z");
        for (long id = 107; id <= 110; id++) {
            pro(id, "Handy Crew " + (id - 106), "Handy Crew " + (id - 106) + " LLC", "Alex Kim", id % 2 == 0 ? "80205" : "80206",
                    "555-010-0" + id, "Handyman", "Small repairs", "Handyman services", "Odd jobs done the same week.");
        }
    }

    private Pro pro(long id, String name, String business, String owner, String zip, String phone, String occupations,
                    String skills, String services, String details) {
        Pro p = new Pro();
        p.id = id;
        p.name = name;
        p.business = business;
        p.owner = owner;
        p.zip = zip;
        p.phone = phone;
        p.occupations = List.of(occupations.split(","));
        p.skills = List.of(skills.split(","));
        p.services = List.of(services.split(","));
        p.details = details;
        pros.put(id, p);
        return p;
    }

    Subtask subtask(long id) {
        return subtasks.stream().filter(s -> s.id == id).findFirst().orElse(null);
    }

    /** Subtasks for a query: an exact title first, then by the number of query words that match. */
    List<Subtask> search(String query) {
        String exact = words(query);
        List<String> q = new ArrayList<>(Arrays.asList(exact.split(" ")));
        q.removeIf(w -> w.length() < 3 || STOP.contains(w));
        List<Subtask> found = new ArrayList<>();
        Map<Subtask, Integer> score = new LinkedHashMap<>();
        for (Subtask s : subtasks) {
            int n = words(s.title).equals(exact) ? 100 : 0;
            for (String w : q) {
                for (String k : s.words.split(" ")) {
                    if (k.startsWith(w) || k.length() >= 4 && w.startsWith(k)) {
                        n++;
                        break;
                    }
                }
            }
            if (n > 0) {
                score.put(s, n);
                found.add(s);
            }
        }
        found.sort((a, b) -> score.get(b) - score.get(a));
        return found.subList(0, Math.min(found.size(), 10));
    }

    /** Core occupations with their launched subtasks, in catalogue order. */
    List<Map<String, Object>> occupations() {
        Map<String, List<String>> occ = new LinkedHashMap<>();
        for (Subtask s : subtasks) {
            if (s.core && !s.unlaunched) {
                occ.computeIfAbsent(s.occupation, k -> new ArrayList<>()).add(s.title);
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        occ.forEach((name, titles) -> list.add(m("name", name, "subtasks", titles)));
        return list;
    }

    private static final Set<String> STOP = Set.of("the", "and", "for", "need", "want", "with", "get", "have", "some");

    static String words(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 7917.5 * Math.asin(Math.sqrt(a));
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }
}
