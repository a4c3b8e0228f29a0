/*
 * Builds and shows a fixed, scrollable list of texts to learn. onCreate fills one list in display
 * order: a start entry first, then section header entries, each followed by its content entries,
 * which carry that header's title. It then counts the content entries and writes that count into
 * the start entry's subheadline. onCreateView hands the same list to a FeedAdapter inside a
 * RecyclerView and links the list's scrolling to the toolbar. It also registers a listener on the
 * host MainActivity so that later data updates redraw only the start entry at position 0. The
 * fragment lifecycle runs onCreate before onCreateView, so the list always exists when the adapter
 * is built.
 */
package dbg.de.konapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dbg.de.konapp.adapters.FeedAdapter;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.HeaderEntry;
import dbg.de.konapp.models.StartEntry;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.ScrollUtils;

import java.util.ArrayList;

/**
 * The fragment keeps no state besides the entry list, and every text is built in code rather than
 * loaded from resources or storage.
 */
public class LearningFragment extends Fragment {

    /**
     * Public identifier string for this fragment; this class never reads it.
     */
    public static final String TAG = "LEARNING_FRAGMENT";
    /**
     * Holds every row in the order it is displayed. It is created in onCreate and shared by
     * reference with each adapter built in onCreateView. Index 0 must stay the start entry,
     * because the update listener refreshes position 0 only.
     */
    private ArrayList<FeedEntry> feedEntries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call has to come first, as the Fragment lifecycle requires, before this
        // method builds any state of its own.
        super.onCreate(savedInstanceState);
        // A fresh list is made on every onCreate, so a recreated fragment rebuilds its entries
        // instead of appending duplicates to an old list.
        feedEntries = new ArrayList<>();
        // Kept in a local variable so its subheadline can be filled in at the end, after the whole
        // list exists and the entries can be counted. Adding it first makes it row 0.
        StartEntry header = new StartEntry(getActivity());
        // The start type differs from LEARNING_CONTENT, so the counting loop below skips this
        // entry and it is not counted as a learnable text.
        header.setType(FeedEntry.Type.LEARNING_CONTENT_START);
        header.setHeadline("Grundtexte");
        feedEntries.add(header);

        // Titel: Die Taufe
        HeaderEntry taufeTitel = new HeaderEntry(getActivity(), "Die Taufe");
        // Each header is added before its content entries. Those entries receive
        // taufeTitel.getHeaderTitle() rather than a repeated literal, so renaming the header
        // renames their section label too.
        feedEntries.add(taufeTitel);

        // Auftrag zur Taufe
        feedEntries.add(new FeedEntry(getActivity(), taufeTitel.getHeaderTitle(), "Der Auftrag zur Taufe", "Jesus spricht: Mir ist gegeben alle Gewalt im Himmel und auf Erden. Darum gehet hin und lehret alle Völker: Taufet sie auf den Namen des Vaters und des Sohnes und des Heiligen Geistes und lehret sie halten alles, was ich euch befohlen habe. Und siehe, ich bin bei euch alle Tage bis an der Welt Ende. (Mt. 28,18-20)", FeedEntry.Type.LEARNING_CONTENT));

        // Gott ruft mich bei meinem Namen
        feedEntries.add(new FeedEntry(getActivity(), taufeTitel.getHeaderTitle(), "Gott ruft mich bei meinem Namen", "So spricht Gott, der HERR: Fürchte dich nicht, denn ich habe dich erlöst; ich habe dich bei deinem Namen gerufen; du bist mein! (Jes. 43,1b)", FeedEntry.Type.LEARNING_CONTENT));

        // Titel: Das Abendmahl
        HeaderEntry abendmahlTitel = new HeaderEntry(getActivity(), "Das Abendmahl");
        // Same pattern as the baptism section: the header goes in first, then the two entries that
        // take its title.
        feedEntries.add(abendmahlTitel);

        // Einsetzungsworte zum Abendmahl
        feedEntries.add(new FeedEntry(getActivity(), abendmahlTitel.getHeaderTitle(), "Die Einsetzungsworte zum Abendmahl", "Der Herr Jesus in der Nacht, da er verraten ward und mit seinen Jüngern zu Tische saß, nahm das Brot, sagte Dank und brach's, gab's seinen Jüngern und sprach: Nehmet hin und esset; das ist mein Leib, der für euch gegeben wird. Das tut zu meinem Gedächtnis. Desgleichen nach dem Mahl nahm er den Kelch, sagte Dank, gab ihnen den und sprach: Trinket alle daraus; das ist mein Blut des Neuen Bundes, das für euch und für viele vergossen wird zur Vergebung der Sünden. Das tut zu meinem Gedächtnis. (Vgl. Mk. 14,22-25 und 1. Kor. 11,23-26)", FeedEntry.Type.LEARNING_CONTENT));

        // Psalm 103
        feedEntries.add(new FeedEntry(getActivity(), abendmahlTitel.getHeaderTitle(), "Das Dankgebet nach dem Abendmahl (Ps. 103)", "Lobe den HERRN, meine Seele,\nund was in mir ist, seinen heiligen Namen!\nLobe den HERRN, meine Seele,\nund vergiss nicht, was er dir Gutes getan hat:\nder dir alle deine Sünde vergibt\nund heilet alle deine Gebrechen,\nder dein Leben vom Verderben erlöst,\nder dich krönet mit Gnade und Barmherzigkeit.\n(Ps. 103,1-4)", FeedEntry.Type.LEARNING_CONTENT));

        // Titel: Das Glaubensbekenntnis
        HeaderEntry bekenntnisTitel = new HeaderEntry(getActivity(), "Das Glaubensbekenntnis");
        // This section collects five content entries: the creed, one verse for each of its three
        // articles, and a catechism question, all labelled with this header's title.
        feedEntries.add(bekenntnisTitel);

        // Apostolisches Glaubensbekenntnis
        feedEntries.add(new FeedEntry(getActivity(), bekenntnisTitel.getHeaderTitle(), "Das Apostolische Glaubensbekenntnis", "Ich glaube an Gott, den Vater, den Allmächtigen, \nden Schöpfer des Himmels und der Erde, \n\nund an Jesus Christus, seinen eingeborenen Sohn, unsern Herrn, \nempfangen durch den Heiligen Geist, \ngeboren von der Jungfrau Maria, \ngelitten unter Pontius Pilatus, \ngekreuzigt, gestorben und begraben, \nhinabgestiegen in das Reich des Todes, \nam dritten Tage auferstanden von den Toten, \naufgefahren in den Himmel; \ner sitzt zur Rechten Gottes, des allmächtigen Vaters; \nvon dort wird er kommen, zu richten die Lebenden und die Toten. \n\nIch glaube an den Heiligen Geist, \ndie heilige christliche Kirche, \nGemeinschaft der Heiligen, \nVergebung der Sünden, \nAuferstehung der Toten \nund das ewige Leben.", FeedEntry.Type.LEARNING_CONTENT));

        // Bibelverse zum Glaubensbekenntnis
        feedEntries.add(new FeedEntry(getActivity(), bekenntnisTitel.getHeaderTitle(), "Bibelvers zum ersten Glaubensartikel", "Herr, wie sind deine Werke so groß und viel! Du hast sie alle weise geordnet, und die Erde ist voll deiner Güter. (Ps. 104,24)", FeedEntry.Type.LEARNING_CONTENT));
        // Line breaks inside these strings are literal newlines, so the row layout has to render
        // multi-line text for the verse to keep its shape.
        feedEntries.add(new FeedEntry(getActivity(), bekenntnisTitel.getHeaderTitle(), "Bibelvers zum zweiten Glaubensartikel", "Also hat Gott die Welt geliebt, dass er seinen eingeborenen Sohn gab, auf dass alle, die an ihn glauben, nicht verloren werden, sondern das ewige Leben haben. (Joh. 3,16)", FeedEntry.Type.LEARNING_CONTENT));
        // The three verse entries differ only in title and text. Their order here is the order in
        // which they appear on screen.
        feedEntries.add(new FeedEntry(getActivity(), bekenntnisTitel.getHeaderTitle(), "Bibelvers zum dritten Glaubensartikel", "Gott hat uns nicht gegeben den Geist der Furcht, sondern der Kraft und der Liebe und der Besonnenheit. (2. Tim. 1,7)", FeedEntry.Type.LEARNING_CONTENT));

        // Heidelberger Katechismus - Frage 1
        feedEntries.add(new FeedEntry(getActivity(), bekenntnisTitel.getHeaderTitle(), "Der Heidelberger Katechismus, Frage 1", "Was ist dein einziger Trost im Leben und im Sterben?\nDass ich mit Leib und Seele im Leben und im Sterben nicht mir, sondern meinem getreuen Heiland Jesus Christus gehöre. (Röm 14, 8, 1. Kor 6, 19, 1. Kor 3, 23)\nEr hat mit seinem teuren Blut für alle meine Sünden vollkommen bezahlt und mich aus aller Gewalt des Teufels erlöst; und er bewahrt mich so, dass ohne den Willen meines Vaters im Himmel kein Haar von meinem Haupt kann fallen, ja, dass mir alles zu meiner Seligkeit dienen muss. (1. Petr 1, 18.19, 1. Joh 1, 7; 2, 2, 1. Joh 3, 8, Joh 6, 39, Mt 10, 29-31, Lk 21, 18, Röm 8, 28)\nDarum macht er mich auch durch seinen Heiligen Geist des ewigen Lebens gewiss und von Herzen willig und bereit, ihm forthin zu leben. (2. Kor 1, 21.22, Eph 1, 13.14, Röm 8, 15.16)", FeedEntry.Type.LEARNING_CONTENT));

        // Titel: Das Gebet
        HeaderEntry gebetTitel = new HeaderEntry(getActivity(), "Das Gebet");
        // This section is the largest, with seven content entries added in a row after this
        // header.
        feedEntries.add(gebetTitel);

        // Das Vaterunser
        feedEntries.add(new FeedEntry(getActivity(), gebetTitel.getHeaderTitle(), "Das Vaterunser", "Vater unser im Himmel.\nGeheiligt werde dein Name.\nDein Reich komme.\nDein Wille geschehe, wie im Himmel, so auf Erden.\nUnser tägliches Brot gib uns heute.\nUnd vergib uns unsere Schuld, wie auch wir vergeben unsern Schuldigern.\nUnd führe uns nicht in Versuchung,\nsondern erlöse uns von dem Bösen.\nDenn dein ist das Reich und die Kraft und die Herrlichkeit in Ewigkeit. Amen.", FeedEntry.Type.LEARNING_CONTENT));

        // Verheißung zum Gebet
        feedEntries.add(new FeedEntry(getActivity(), gebetTitel.getHeaderTitle(), "Verheißung zum Gebet", "Bittet, so wird euch gegeben; suchet, so werdet ihr finden; klopfet an, so wird euch aufgetan. (Lk. 11,9)", FeedEntry.Type.LEARNING_CONTENT));

        // Psalm 1
        feedEntries.add(new FeedEntry(getActivity(), gebetTitel.getHeaderTitle(), "Psalm 1", "Wohl dem, der nicht wandelt im Rat der Gottlosen / noch tritt auf den Weg der Sünder\nnoch sitzt, wo die Spötter sitzen,\nsondern hat Lust am Gesetz des HERRN\nund sinnt über seinem Gesetz Tag und Nacht!\nDer ist wie ein Baum, gepflanzt an den Wasserbächen, / der seine Frucht bringt zu seiner Zeit, und seine Blätter verwelken nicht.\nUnd was er macht, das gerät wohl.\nAber so sind die Gottlosen nicht,\nsondern wie Spreu, die der Wind verstreut.\nDarum bestehen die Gottlosen nicht im Gericht\nnoch die Sünder in der Gemeinde der Gerechten.\nDenn der HERR kennt den Weg der Gerechten,\naber der Gottlosen Weg vergeht.", FeedEntry.Type.LEARNING_CONTENT));

        // Psalm 23
        feedEntries.add(new FeedEntry(getActivity(), gebetTitel.getHeaderTitle(), "Psalm 23", "Der HERR ist mein Hirte,\nmir wird nichts mangeln.\nEr weidet mich auf einer grünen Aue\nund führet mich zum frischen Wasser.\nEr erquicket meine Seele.\nEr führet mich auf rechter Straße um seines Namens willen.\nUnd ob ich schon wanderte im finstern Tal,\nfürchte ich kein Unglück;\ndenn du bist bei mir,\ndein Stecken und Stab trösten mich.\nDu bereitest vor mir einen Tisch\nim Angesicht meiner Feinde.\nDu salbest mein Haupt mit Öl\nund schenkest mir voll ein.\nGutes und Barmherzigkeit werden mir folgen mein Leben lang, und ich werde\nbleiben im Hause des Herrn immerdar. (Ps. 23,1-6)", FeedEntry.Type.LEARNING_CONTENT));

        // Psalm 121
        feedEntries.add(new FeedEntry(getActivity(), gebetTitel.getHeaderTitle(), "Psalm 121", "Ich hebe meine Augen auf zu den Bergen.\nWoher kommt mir Hilfe?\nMeine Hilfe kommt vom HERRN,\nder Himmel und Erde gemacht hat.\nEr wird deinen Fuß nicht gleiten lassen,\nund der dich behütet, schläft nicht.\nSiehe, der Hüter Israels\nschläft noch schlummert nicht.\nDer HERR behütet dich;\nder HERR ist dein Schatten über deiner rechten Hand,\ndass dich des Tages die Sonne nicht steche\nnoch der Mond des Nachts.\nDer HERR behüte dich vor allem Übel,\ner behüte deine Seele.\nDer HERR behüte deinen Ausgang und Eingang\nvon nun an bis in Ewigkeit!", FeedEntry.Type.LEARNING_CONTENT));

        // Psalm 139
        feedEntries.add(new FeedEntry(getActivity(), gebetTitel.getHeaderTitle(), "Psalm 139", "HERR, du erforschest mich\nund kennest mich.\nIch sitze oder stehe auf, so weißt du es;\ndu verstehst meine Gedanken von ferne.\nIch gehe oder liege, so bist du um mich\nund siehst alle meine Wege.\nDenn siehe, es ist kein Wort auf meiner Zunge,\ndas du, HERR, nicht alles wüsstest.\nVon allen Seiten umgibst du mich\nund hältst deine Hand über mir.\nDiese Erkenntnis ist mir zu wunderbar und zu hoch,\nich kann sie nicht begreifen.\nWohin soll ich gehen vor deinem Geist,\nund wohin soll ich fliehen vor deinem Angesicht?\nFühre ich gen Himmel, so bist du da;\nbettete ich mich bei den Toten, siehe, so bist du auch da.\nNähme ich Flügel der Morgenröte\nund bliebe am äußersten Meer,\nso würde auch dort deine Hand mich führen\nund deine Rechte mich halten.\nSpräche ich: Finsternis möge mich decken\nund Nacht statt Licht um mich sein –,\nso wäre auch Finsternis nicht finster bei dir,\nund die Nacht leuchtete wie der Tag. Finsternis ist wie das Licht.\nDenn du hast meine Nieren bereitet\nund hast mich gebildet im Mutterleibe.\nIch danke dir dafür,\ndass ich wunderbar gemacht bin; wunderbar sind deine Werke; das erkennt meine Seele.\nEs war dir mein Gebein nicht verborgen, / da ich im Verborgenen gemacht wurde,\nda ich gebildet wurde unten in der Erde.\nDeine Augen sahen mich,\nda ich noch nicht bereitet war, und alle Tage waren in dein Buch geschrieben, die noch werden sollten und von denen keiner da war.\nAber wie schwer sind für mich, Gott, deine Gedanken!\nWie ist ihre Summe so groß!\nWollte ich sie zählen, so wären sie mehr als der Sand:\nWenn ich aufwache, bin ich noch immer bei dir.\nAch, Gott, wolltest du doch den Frevler töten!\nDass doch die Blutgierigen von mir wichen!\nDenn voller Tücke reden sie von dir,\nund deine Feinde erheben sich ohne Ursache.\nSollte ich nicht hassen, HERR, die dich hassen,\nund verabscheuen, die sich gegen dich erheben?\nIch hasse sie mit ganzem Ernst;\nsie sind mir zu Feinden geworden.\nErforsche mich, Gott, und erkenne mein Herz;\nprüfe mich und erkenne, wie ich's meine.\nUnd sieh, ob ich auf bösem Wege bin,\nund leite mich auf ewigem Wege.", FeedEntry.Type.LEARNING_CONTENT));

        // Erklärung zum Gebet
        feedEntries.add(new FeedEntry(getActivity(), gebetTitel.getHeaderTitle(), "Erklärung zum Gebet", "Das Gebet ist ein Reden des Herzens mit Gott in Bitte und Fürbitte, Dank und Anbetung. \n(aus dem Konfirmationsbuch der Evangelischen Landeskirche in Württemberg 1908)", FeedEntry.Type.LEARNING_CONTENT));

        // Titel: Die Gebote
        HeaderEntry geboteTitel = new HeaderEntry(getActivity(), "Die Gebote");
        // The ten commandments are stored as one entry with blank lines between them, so they
        // count as a single learnable text, not ten.
        feedEntries.add(geboteTitel);

        // Die Zehn Gebote
        feedEntries.add(new FeedEntry(getActivity(), geboteTitel.getHeaderTitle(), "Die Zehn Gebote", "Das erste Gebot:\nIch bin der Herr, dein Gott, du sollst keine anderen Götter haben neben mir.\n\nDas zweite Gebot:\nDu sollst den Namen des Herrn, deines Gottes, nicht missbrauchen.\n\nDas dritte Gebot:\nDu sollst den Feiertag heiligen.\n\nDas vierte Gebot:\nDu sollst deinen Vater und deine Mutter ehren, auf dass dir's wohlgehe und\ndu lange lebest auf Erden.\n\nDas fünfte Gebot:\nDu sollst nicht töten.\n\nDas sechste Gebot:\nDu sollst nicht ehebrechen.\n\nDas siebte Gebot:\nDu sollst nicht stehlen.\n\nDas achte Gebot:\nDu sollst nicht falsch Zeugnis reden wider deinen Nächsten.\n\nDas neunte Gebot:\nDu sollst nicht begehren deines Nächsten Haus.\n\nDas zehnte Gebot:\nDu sollst nicht begehren deines Nächsten Frau, Knecht, Magd, Rind, Esel noch alles, was dein Nächster hat.", FeedEntry.Type.LEARNING_CONTENT));

        // Das Doppelgebot der Liebe
        feedEntries.add(new FeedEntry(getActivity(), geboteTitel.getHeaderTitle(), "Das Doppelgebot der Liebe", "Jesus sagt: Du sollst den Herrn, deinen Gott, lieben von ganzem Herzen, von\nganzer Seele und von ganzem Gemüt. Dies ist das höchste und erste Gebot.\nDas andere aber ist dem gleich: Du sollst deinen Nächsten lieben wie dich selbst. (Mt. 22,37-39)", FeedEntry.Type.LEARNING_CONTENT));

        // Bibelverse zu den Geboten
        feedEntries.add(new FeedEntry(getActivity(), geboteTitel.getHeaderTitle(), "Bibelvers zum Wort Gottes", "Herr, dein Wort ist meines Fußes Leuchte und ein Licht auf meinem Wege.\n(Ps. 119,105)", FeedEntry.Type.LEARNING_CONTENT));
        // Last entry of the commandments section, which holds four content entries in total.
        feedEntries.add(new FeedEntry(getActivity(), geboteTitel.getHeaderTitle(), "Bibelvers zu den Geboten", "Es ist dir gesagt, Mensch, was gut ist und was der Herr von dir fordert: nichts als Gottes Wort halten und Liebe üben und demütig sein vor deinem Gott. (Mi. 6,8)", FeedEntry.Type.LEARNING_CONTENT));

        // Titel: Varianten
        HeaderEntry varianten = new HeaderEntry(getActivity(), "Varianten");
        // The variants section reuses the same texts in other wordings. Its entries name this
        // header as their section even though the topics belong to earlier sections.
        feedEntries.add(varianten);

        // Varianten zum Abendmahl
        feedEntries.add(new FeedEntry(getActivity(), varianten.getHeaderTitle(), "Die Einsetzungsworte zum Abendmahl (Variante)", "Unser Herr Jesus Christus, in der Nacht, da er verraten ward, nahm er das Brot,\ndankte und brach\u2019s und gab\u2019s seinen Jüngern und sprach: Nehmet hin und esset:\nDas ist mein Leib, der für euch gegeben wird; solches tut zu meinem Gedächtnis.\nDesgleichen nahm er auch den Kelch nach dem Abendmahl,\ndankte und gab ihnen den und sprach: Nehmet hin und trinket alle daraus:\nDieser Kelch ist das neue Testament in meinem Blut,\ndas für euch vergossen wird zur Vergebung der Sünden;\nsolches tut, so oft ihr\u2019s trinket, zu meinem Gedächtnis.", FeedEntry.Type.LEARNING_CONTENT));

        // Varianten zum Glaubensbekenntnis
        feedEntries.add(new FeedEntry(getActivity(), varianten.getHeaderTitle(), "Das Apostolische Glaubensbekenntnis (komplett, Variante)", "Ich glaube an Gott, den Vater, den Allmächtigen, \nden Schöpfer des Himmels und der Erde, \n\nund an Jesus Christus, seinen eingeborenen Sohn, unsern Herrn, \nempfangen durch den Heiligen Geist, \ngeboren von der Jungfrau Maria, \ngelitten unter Pontius Pilatus, \ngekreuzigt, gestorben und begraben, \nhinabgestiegen in das Reich des Todes, \nam dritten Tage auferstanden von den Toten, \naufgefahren in den Himmel; \ner sitzt zur Rechten Gottes, des allmächtigen Vaters; \nvon dort wird er kommen, zu richten die Lebenden und die Toten. \n\nIch glaube an den Heiligen Geist, \ndie heilige allgemeine christliche Kirche, \nGemeinschaft der Heiligen, \nVergebung der Sünden, \nAuferstehung der Toten \nund das ewige Leben.", FeedEntry.Type.LEARNING_CONTENT));
        // Each creed article is a separate entry here, so the three articles and the third
        // article's variant add four to the count, on top of the complete creed above.
        feedEntries.add(new FeedEntry(getActivity(), varianten.getHeaderTitle(), "Das Apostolische Glaubensbekenntnis (1. Artikel)", "Ich glaube an Gott, den Vater, den Allmächtigen, den Schöpfer des Himmels und der Erde.", FeedEntry.Type.LEARNING_CONTENT));
        feedEntries.add(new FeedEntry(getActivity(), varianten.getHeaderTitle(), "Das Apostolische Glaubensbekenntnis (2. Artikel)", "und an Jesus Christus, seinen eingeborenen Sohn, unsern Herrn, empfangen durch den Heiligen Geist, geboren von der Jungfrau Maria, gelitten unter Pontius Pilatus, gekreuzigt, gestorben und begraben, hinabgestiegen in das Reich des Todes, am dritten Tage auferstanden von den Toten, aufgefahren in den Himmel; er sitzt zur Rechten Gottes, des allmächtigen Vaters; von dort wird er kommen, zu richten die Lebenden und die Toten.", FeedEntry.Type.LEARNING_CONTENT));
        feedEntries.add(new FeedEntry(getActivity(), varianten.getHeaderTitle(), "Das Apostolische Glaubensbekenntnis (3. Artikel)", "Ich glaube an den Heiligen Geist, die heilige christliche Kirche, Gemeinschaft der Heiligen, Vergebung der Sünden, Auferstehung der Toten und das ewige Leben.", FeedEntry.Type.LEARNING_CONTENT));
        // Differs from the entry before it only by the word "allgemeine", which sets it apart as a
        // variant.
        feedEntries.add(new FeedEntry(getActivity(), varianten.getHeaderTitle(), "Das Apostolische Glaubensbekenntnis (3. Artikel, Variante)", "Ich glaube an den Heiligen Geist, die heilige allgemeine christliche Kirche, Gemeinschaft der Heiligen, Vergebung der Sünden, Auferstehung der Toten und das ewige Leben.", FeedEntry.Type.LEARNING_CONTENT));

        // Varianten zu den Geboten
        feedEntries.add(new FeedEntry(getActivity(), varianten.getHeaderTitle(), "Die Zehn Gebote (Variante)", "1. Ich bin der Herr, dein Gott, der ich dich aus Ägyptenland, aus der Knechtschaft, geführt habe. Du sollst keine anderen Götter haben neben mir.\n\n2. Du sollst dir kein Bildnis noch irgendein Gleichnis machen, weder von dem, das oben im Himmel, noch von dem, was unten auf Erden, noch von dem, was im Wasser unter der Erde ist. Bete sie nicht an und diene ihnen nicht! Denn ich, der Herr, dein Gott, bin ein eifernder Gott, der die Missetat der Väter heimsucht bis ins dritte und vierte Glied an den Kindern derer, die mich hassen, aber Barmherzigkeit erweist an vielen Tausenden, die mich lieben und meine Gebote halten.\n\n3. Du sollst den Namen des Herrn, deines Gottes, nicht missbrauchen; denn der Herr wird den nicht ungestraft lassen, der seinen Namen missbraucht.\n\n4. Gedenke des Sabbattages, daß du ihn heiligest. Sechs Tage sollst du arbeiten und alle deine Werke tun. Aber am siebenten Tage ist der Sabbat des Herrn, deines Gottes. Da sollst du keine Arbeit tun, auch nicht dein Sohn, deine Tochter, dein Knecht, deine Magd, dein Vieh, auch nicht der Fremdling, der in deiner Stadt lebt. Denn in sechs Tagen hat der Herr Himmel und Erde gemacht und das Meer und alles, was darinnen ist, und ruhte am siebenten Tage. Darum segnete der Herr den Sabbattag und heiligte ihn.\n\n5. Du sollst deinen Vater und deine Mutter ehren, auf dass du lange lebest im Lande, das dir der Herr, dein Gott, geben wird.\n\n6. Du sollst nicht töten.\n\n7. Du sollst nicht ehebrechen.\n\n8. Du sollst nicht stehlen.\n\n9. Du sollst nicht falsch Zeugnis reden wider deinen Nächsten.\n\n10. Du sollst nicht begehren deines Nächsten Haus. Du sollst nicht begehren deines Nächsten Weib, Knecht, Magd, Rind, Esel noch alles, was dein Nächster hat.", FeedEntry.Type.LEARNING_CONTENT));

        // Count the learnable text entries for the start header
        int vocs = 0;
        // The count is derived from the list, so adding or removing an entry above changes the
        // subheadline with no other edit. The 27 FeedEntry objects built above with
        // LEARNING_CONTENT each add one: 2 for baptism, 2 for communion, 5 for the creed, 7 for
        // prayer, 4 for the commandments and 7 for the variants. The start entry adds nothing.
        // Header entries add one only if their own type equals LEARNING_CONTENT.
        for (FeedEntry feedEntry : feedEntries) {
            // Uses == on the enum constant, which compares identity and is correct for enum
            // values.
            if (feedEntry.getType() == FeedEntry.Type.LEARNING_CONTENT)
                vocs++;
        }
        // Acts on the same StartEntry object already stored at index 0, so no re-insertion is
        // needed. With a count of 27, the text becomes "27 Stoffe zum Lernen".
        header.setSubHeadline(String.format("%d Stoffe zum Lernen", vocs));
    }

    /**
     * Runs each time the view is created, which can happen more than once for one fragment
     * instance. Each run builds a new adapter over the same persistent list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself. Attaching it here as well would add it twice.
        View result = inflater.inflate(R.layout.fragment_learning, container, false);
        // The profile button is looked up in the inflated layout. Its behaviour is delegated to
        // the shared ButtonHandler helper, which receives the host activity.
        ImageButton buttonOpenProfile = result.findViewById(R.id.buttonOpenProfile);
        // getActivity() is non-null here because onCreateView runs only while the fragment is
        // attached.
        ButtonHandler.initProfileButton(getActivity(), buttonOpenProfile);

        // The list needs a layout manager to position its rows. Without one, RecyclerView lays out
        // nothing.
        RecyclerView recyclerView = result.findViewById(R.id.recyclerViewLearning);
        // A vertical LinearLayoutManager shows the entries top to bottom, in list order.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // The same layoutManager object is passed to the scroll helper below, so both read one
        // shared scroll position.
        recyclerView.setLayoutManager(layoutManager);

        // The toolbar is looked up from the inflated view because the scroll and edge-to-edge
        // helpers both act on it.
        Toolbar toolbar = result.findViewById(R.id.toolbarLearning);
        // Links scrolling of the list to the toolbar through the shared helper, using the manager
        // set just above.
        ScrollUtils.setScrollHandling(recyclerView, layoutManager, toolbar);

        // Adjust toolbar height for the edge-to-edge layout
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);

        // The adapter wraps feedEntries directly, so changes made to those entry objects appear
        // after a notify call, without building a new adapter.
        FeedAdapter adapter = new FeedAdapter(feedEntries, getActivity());
        // The top inset is applied to the adapter before it is attached to the list, in the same
        // step that sets up edge-to-edge layout.
        EdgeToEdgeHelper.setTopInsetToListAdapter(recyclerView, adapter);
        // Attaching the adapter triggers the first binding of rows. The list is already complete
        // at this point because onCreate has run.
        recyclerView.setAdapter(adapter);

        ((MainActivity) getActivity()).addOnUpdateListener(new MainActivity.OnUpdateDataListener() {
            // The cast in the call above requires the host activity to be a MainActivity,
            // otherwise it throws ClassCastException. The listener captures the adapter built in
            // this call.
            @Override
            public void onUpdate() {
                // Only position 0, the start entry, is rebound. Other rows keep their current
                // binding because their content is fixed text.
                adapter.notifyItemChanged(0);
            }
        });

        // The returned view becomes the fragment's view, which the framework places into the
        // container.
        return result;
    }
}
