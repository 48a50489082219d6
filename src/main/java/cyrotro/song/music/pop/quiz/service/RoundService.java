/*
 * Builds a quiz round for a category by downloading the category's XML song list, parsing it into
 * songs and answers, and putting a shuffled subset on the round. createNewRound hands off to
 * fillRoundWithSongs, which waits for connectivity and retries downloadXml up to five times. If
 * every try fails it throws SongsDownloadException. createNewRound logs that, reports it to
 * analytics and returns a null round. The one Mp3Repository made here is passed to every Round, so
 * all rounds load audio through it.
 */
package cyrotro.song.music.pop.quiz.service;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import cyrotro.song.music.pop.quiz.exceptions.SongsDownloadException;
import cyrotro.song.music.pop.quiz.model.Answer;
import cyrotro.song.music.pop.quiz.model.Category;
import cyrotro.song.music.pop.quiz.model.Round;
import cyrotro.song.music.pop.quiz.model.Song;
import cyrotro.song.music.pop.quiz.utils.ConnectionUtils;
import cyrotro.song.music.pop.quiz.utils.Utils;

public class RoundService {

    private String TAG = "GuessSong - RoundService";
    private final Mp3Repository mp3Repository;
    private Context context;

    RoundService(Context context) {
        this.mp3Repository = new Mp3Repository(context);
        this.context = context;
    }

    /**
     * Returns null instead of throwing when songs cannot be fetched, so callers must check the
     * result.
     */
    public Round createNewRound(Category category, int songsInRound) {
        String tagLog = TAG + ".createNewRound " + Thread.currentThread().getName();
        Round round;
        try {
            round = new Round(mp3Repository, category);
            fillRoundWithSongs(category, round, songsInRound);
        } catch (SongsDownloadException e) {
            Log.w(tagLog, "Nieudane pobranie piosenek, zwracam nulla");
            FlurryAgent.onError("RS1", "Unable to download song. category = " + category.getId(), this.getClass().getName());
            round = null;
        }
        return round;
    }

    private void fillRoundWithSongs(Category category, Round round, int songsInRound) {
        String tagLog = TAG + ".fillRoundWithSongs " + Thread.currentThread().getName();
        boolean ok = false;
        int tries = 0;
        // Measured from a start taken before the first try, so once 30 s have passed every later
        // offline wait breaks at once.
        int maxTimeForOperation = 30000;
        int maxTries = 5;
        long start = System.currentTimeMillis();
        while (!ok && tries < maxTries) {
            if (tries > 0) {
                Log.w(TAG, tries + " try to get xml");
            }
            // Polls every 50 ms while offline; breaking out of this loop does not skip the
            // download attempt below.
            while (ConnectionUtils.isOffline(context)) {
                if (System.currentTimeMillis() - start > maxTimeForOperation) {
                    Log.w(tagLog, "Waiting for intenret too long. Will break loop");
                    break;
                }
                Utils.sleep(50);
                Log.d(tagLog, "Waiting for the internet...");
            }
            // Counted before the attempt, so downloadXml is called at most five times.
            tries++;
            ok = downloadXml(category, round, songsInRound);

        }

        if (!ok) {
            Log.e(tagLog, "Nie udalo sie pobrac piosenek dla rundy...");
            throw new SongsDownloadException("Nie udalo sie pobrac piosenek dla rundy...");
        }
    }

    /**
     * Returns true after setting songs and answers on the round, and false on parse, I/O or
     * null-pointer failures so the caller can retry. Every song element yields one Song and one
     * Answer, so the answer pool covers the whole category, including songs left out of the
     * shuffled subset.
     */
    private boolean downloadXml(Category category, Round round, int songsInRound) {
        String tagLog = TAG + ".downloadXml " + Thread.currentThread().getName();
        List<Song> songs = new ArrayList<Song>();
        List<Answer> allAnswers = new ArrayList<Answer>();

        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // the XML comes from the network, so entity references are not expanded
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // Fetches and parses the document over the network in one call.
            Document dom = docBuilder.parse("http://songs.example/guess/" + category.getSongsUrl());
            Element rootElement = dom.getDocumentElement();
            // getElementsByTagName matches song elements at any depth under the root.
            NodeList songElements = rootElement.getElementsByTagName("song");

            for (int i = 0; i < songElements.getLength(); i++) {
                Node songNode = songElements.item(i);

                Song song = new Song();
                NodeList childNodes = songNode.getChildNodes();
                Answer answer = new Answer();
                // Only direct children named id, title, artist or fileName are read; every other
                // child node, whitespace text included, is skipped.
                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node itemTmp = childNodes.item(j);
                    if (itemTmp.getNodeName().equals("id")) {
                        int id = Integer.parseInt(itemTmp.getTextContent());
                        song.setId(id);
                    }
                    if (itemTmp.getNodeName().equals("title")) {
                        String title = itemTmp.getTextContent();
                        song.setTitle(title);
                        answer.setTitle(title);
                    }
                    if (itemTmp.getNodeName().equals("artist")) {
                        String artist = itemTmp.getTextContent();
                        song.setArtist(artist);
                        answer.setArtist(artist);
                    }
                    if (itemTmp.getNodeName().equals("fileName")) {
                        String fileName = itemTmp.getTextContent();
                        song.setFileName(fileName);
                    }


                }
                allAnswers.add(answer);
                songs.add(song);
            }
            // Shuffling before taking the first songsInRound entries picks a random subset, so 40
            // parsed songs with songsInRound 10 gives 10 random songs.
            Collections.shuffle(songs);
            round.setSongs(songs.subList(0, songsInRound));
            round.setAllAnswers(allAnswers);
            return true;
        } catch (NullPointerException e) {
            Log.e(tagLog, "Error in parsing xml file", e);
            return false;
        } catch (ParserConfigurationException e) {
            Log.e(tagLog, "Error in parsing xml file", e);
            return false;
        } catch (SAXException e) {
            Log.e(tagLog, "Error in parsing xml file", e);
            return false;
        } catch (IOException e) {
            Log.e(tagLog, "Error in parsing xml file", e);
            return false;
        }
    }

}
