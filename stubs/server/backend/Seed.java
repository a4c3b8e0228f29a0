/*
 * Stand-in for what the web portal would hold before the app is used: accounts, two groups with
 * invitation codes, a chat, and one feed item of each kind the app shows (text with link and PDF,
 * photo, video, bible text, task with an answer, events, survey). Its pictures, video and PDF are
 * made here in code, small and plain.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

class Seed {

    private static final int DAY = 24 * 60 * 60;

    static void fill(Portal p) throws IOException {
        try {
            fillOrThrow(p);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void fillOrThrow(Portal p) throws IOException, JSONException {
        int now = Portal.now();
        int hour = now - now % 3600;

        Portal.User manager = p.addUser("Pfarrerin Sommer", "sommer@konfi.example", "Konfi-Team-2025");
        manager.recoveryEmail = "sommer@konfi.example";
        manager.image = p.putFile("sommer.png", png(128, 128, new Color(0x6A1B9A)));
        Portal.User anna = p.addUser("Anna", "anna.konfi", "anna-2025");
        anna.recoveryEmail = "anna@konfi.example";
        Portal.User ben = p.addUser("Ben", "ben.konfi", "ben-2025");
        ben.recoveryPhone = "+49 151 2345678";
        Portal.User clara = p.addUser("Clara", "clara.konfi", "clara-2025");

        Portal.Group konfi = p.addGroup("Konfi-Gruppe Stadtkirche", "STADTKIRCHE", hour + 90 * DAY, 1, 0);
        konfi.image = p.putFile("gruppe.png", png(256, 256, new Color(0x1565C0)));
        p.addMember(konfi, manager, Portal.STATUS_ACTIVE, Portal.ROLE_MANAGER);
        p.addMember(konfi, anna, Portal.STATUS_ACTIVE, Portal.ROLE_MEMBER);
        p.addMember(konfi, ben, Portal.STATUS_ACTIVE, Portal.ROLE_MEMBER);
        p.addMember(konfi, clara, Portal.STATUS_PENDING, Portal.ROLE_MEMBER);

        // confirmed a month ago: its members are asked to accept the group clean-up
        Portal.Group former = p.addGroup("Konfi-Gruppe Vorjahr", "VORJAHR", hour - 30 * DAY, 0, 1);
        p.addMember(former, manager, Portal.STATUS_ACTIVE, Portal.ROLE_MANAGER);
        p.addMember(former, anna, Portal.STATUS_ACTIVE, Portal.ROLE_MEMBER);

        Portal.Chat chat = p.addChat(konfi, manager, anna);
        message(p, chat, manager, now - 2 * DAY, "Hallo Anna, schön, dass du dabei bist!");
        message(p, chat, anna, now - 2 * DAY + 600, "Danke! Ich freue mich schon.");
        message(p, chat, manager, now - DAY, "Bis Samstag!");

        Portal.Item welcome = item(p, konfi, manager, 1, now - 10 * DAY,
                "Herzlich willkommen in der Konfi-Gruppe! Alle Termine stehen im Ablaufplan.");
        welcome.link = "https://www.example.org/konfi";
        welcome.attachments.add(p.attachment("document").put("title", "Ablaufplan.pdf")
                .put("url", p.putFile("Ablaufplan.pdf", pdf("Ablaufplan der Konfi-Zeit"))).owner);

        byte[] photo = png(640, 480, new Color(0x2E7D32));
        item(p, konfi, manager, 2, now - 9 * DAY, "Fotos vom Kennenlerntag")
                .attachments.add(p.image(p.putFile("kennenlerntag.png", photo), photo));

        byte[] preview = png(640, 360, new Color(0x37474F));
        Portal.Item video = item(p, konfi, manager, 6, now - 8 * DAY, "Video vom Jugendgottesdienst");
        video.attachments.add(p.image(p.putFile("vorschau.png", preview), preview));
        video.attachments.add(p.attachment("video").put("url", p.putFile("gottesdienst.mp4", mp4())).owner);

        item(p, konfi, manager, 7, now - 7 * DAY, "Unser Wochenspruch").attachments.add(p.bible(
                "LUT_NT_JHN.3.16", null, "Denn so sehr hat Gott die Welt geliebt, dass er seinen einzigen Sohn hergab, "
                        + "damit alle, die ihm vertrauen, nicht verloren gehen, sondern das ewige Leben haben."));

        Portal.Item task = item(p, konfi, manager, 3, now - 6 * DAY,
                "<p>Schreibt auf: <b>Was bedeutet Gemeinschaft für euch?</b></p>");
        task.attachments.add(p.attachment("task").put("endDate", hour + 14 * DAY).owner);
        Portal.Item answer = item(p, konfi, ben, 1, now - 5 * DAY, "Zusammen lachen und füreinander da sein.");
        answer.task = task;

        event(p, konfi, manager, now - 5 * DAY, "Konfi-Freizeit", "<p>Wir fahren gemeinsam ins Freizeitheim.</p>",
                hour + 21 * DAY, hour + 23 * DAY, "Freizeitheim am See", 2, false).responses.put(ben.id, 1);
        Portal.Attachment service = event(p, konfi, manager, now - 4 * DAY, "Konfi-Gottesdienst",
                "<p>Wir gestalten den Gottesdienst mit.</p>", hour + 7 * DAY, null, "Stadtkirche", 0, false);
        service.responses.put(ben.id, 1);
        service.responses.put(manager.id, 1);
        event(p, konfi, manager, now - 4 * DAY, "Elternabend", "<p>Infos für Eltern, Anmeldung nicht nötig.</p>",
                hour + 10 * DAY, null, "Gemeindehaus", 0, true);
        event(p, konfi, manager, now - 3 * DAY, "Kirchturmführung", "<p>Nur ein Platz, und der ist schon vergeben.</p>",
                hour + 5 * DAY, null, "Stadtkirche", 1, false).responses.put(ben.id, 1);
        Portal.Attachment past = event(p, konfi, manager, now - 20 * DAY, "Kennenlerntag", "<p>Spiele und Pizza.</p>",
                hour - 14 * DAY, hour - 14 * DAY + 6 * 3600, "Gemeindehaus", 0, false);
        past.responses.put(anna.id, 1);
        past.responses.put(ben.id, 2);

        Portal.Item survey = item(p, konfi, manager, 5, now - 2 * DAY, "Wohin soll der Ausflug gehen?");
        JSONArray options = new JSONArray();
        int firstOption = 0;
        for (String option : new String[]{"Kletterwald", "Schwimmbad", "Kino"}) {
            int id = p.newId();
            if (firstOption == 0) firstOption = id;
            options.put(new JSONObject().put("id", id).put("text", option));
        }
        Portal.Attachment votes = p.attachment("survey").put("endDate", hour + 10 * DAY).put("options", options).owner;
        votes.responses.put(ben.id, firstOption);
        votes.responses.put(clara.id, firstOption + 1);
        survey.attachments.add(votes);

        item(p, former, manager, 1, now - 40 * DAY, "Danke für die schöne Konfi-Zeit!");

        System.out.println("[backend] seed logins (loginname / password):");
        for (Portal.User u : p.users) {
            System.out.println("[backend]   " + u.nickname + ": " + u.loginname + " / " + u.password
                    + (u.recoveryEmail != null ? ", recovery " + u.recoveryEmail : "")
                    + (u.recoveryPhone != null ? ", recovery " + u.recoveryPhone : ""));
        }
        for (Portal.Group g : p.groups) {
            System.out.println("[backend] invitation code of \"" + g.title + "\": " + g.code);
        }
    }

    private static Portal.Item item(Portal p, Portal.Group group, Portal.User user, int type, int time, String text) {
        Portal.Item it = new Portal.Item();
        it.id = p.newId();
        it.type = type;
        it.group = group;
        it.user = user;
        it.text = text;
        it.createdAt = time;
        it.changedAt = time;
        p.items.add(it);
        return it;
    }

    private static void message(Portal p, Portal.Chat chat, Portal.User user, int time, String text) {
        item(p, null, user, 1, time, text).chat = chat;
    }

    private static Portal.Attachment event(Portal p, Portal.Group group, Portal.User user, int time, String title,
            String text, int start, Integer end, String location, int max, boolean responsesDisabled) throws JSONException {
        Portal.Attachment event = p.attachment("event").put("title", title).put("startDate", start).put("endDate", end)
                .put("location", location).put("maxNumberOfParticipants", max).put("responsesDisabled", responsesDisabled).owner;
        item(p, group, user, 4, time, text).attachments.add(event);
        return event;
    }

    static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF with one line of text. */
    static byte[] pdf(String line) {
        String content = "BT /F1 20 Tf 72 760 Td (" + line + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) sb.append(String.format("%010d 00000 n \n", offset));
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The MP4 file-type box alone: an MP4-ish file without frames, enough to be served and opened. */
    static byte[] mp4() {
        byte[] box = new byte[24];
        box[3] = 24;
        System.arraycopy("ftypisom".getBytes(StandardCharsets.US_ASCII), 0, box, 4, 8);
        box[14] = 2;
        System.arraycopy("isommp41".getBytes(StandardCharsets.US_ASCII), 0, box, 16, 8);
        return box;
    }
}
