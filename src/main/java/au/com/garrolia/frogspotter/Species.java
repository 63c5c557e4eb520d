/*
 * Carries one frog species as the survey service describes it: its names and texts, the URLs of
 * its call, pictures and region map, and the ids of the regions it lives in. The constructor sets
 * every field once and the getters return the stored values. getImageName turns the id into the
 * file name of the synced picture.
 */
package au.com.garrolia.frogspotter;

import java.util.ArrayList;

/**
 * A frog species as the survey service describes it.
 */
public class Species {
    private final int id;
    private final String scientificName;
    private final String commonName;
    private final String audioUrl;
    private final String description;
    private final String sizeRange;
    private final String habitat;
    private final String callDescription;
    private final String confusedWith;
    /**
     * Gallery picture URLs in the order given; the species database keeps this order through a
     * save and load.
     */
    private final ArrayList<String> imageUrls;
    /**
     * Region ids that the frog list matches against the user's region to put this species under
     * "Your region" or "Other regions".
     */
    private final int[] regionIds;
    private final String regionMapUrl;

    public Species(int id, String scientificName, String commonName, String audioUrl, String description,
                   String sizeRange, String habitat, String callDescription, String confusedWith,
                   ArrayList<String> imageUrls, int[] regionIds, String regionMapUrl) {
        this.id = id;
        this.scientificName = scientificName;
        this.commonName = commonName;
        this.audioUrl = audioUrl;
        this.description = description;
        this.sizeRange = sizeRange;
        this.habitat = habitat;
        this.callDescription = callDescription;
        this.confusedWith = confusedWith;
        this.imageUrls = imageUrls;
        this.regionIds = regionIds;
        this.regionMapUrl = regionMapUrl;
    }

    public int getId() {
        return id;
    }

    public String getScientificName() {
        return scientificName;
    }

    public String getCommonName() {
        return commonName;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getSizeRange() {
        return sizeRange;
    }

    public String getHabitat() {
        return habitat;
    }

    public String getCallDescription() {
        return callDescription;
    }

    public String getConfusedWith() {
        return confusedWith;
    }

    /**
     * Returns the stored list itself, not a copy, so a change made through it is seen by every
     * holder of this species; getRegionIds does the same with its array.
     */
    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }

    public int[] getRegionIds() {
        return regionIds;
    }

    public String getRegionMapUrl() {
        return regionMapUrl;
    }

    /**
     * The sync saves the species' picture as imageUrls/<id>.jpeg, so its name is the id.
     */
    public String getImageName() {
        // For id 2 this gives "2"; no extension is added here.
        return String.valueOf(id);
    }
}
