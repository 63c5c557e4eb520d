package au.com.garrolia.frogspotter;

import java.util.ArrayList;

/**
 * A frog species as the survey service describes it. Where callers use two names for one field,
 * both getters read that field.
 */
public class Species {
    private final int id;
    private final String scientificName;
    private final String commonName;
    private final String audio;
    private final String description;
    private final String sizeRange;
    private final String habitat;
    private final String callDescription;
    private final String confusedWith;
    private final ArrayList<String> images;
    private final int[] regions;
    private final String mapFile;

    public Species(int id, String scientificName, String commonName, String audio, String description,
                   String sizeRange, String habitat, String callDescription, String confusedWith,
                   ArrayList<String> images, int[] regions, String mapFile) {
        this.id = id;
        this.scientificName = scientificName;
        this.commonName = commonName;
        this.audio = audio;
        this.description = description;
        this.sizeRange = sizeRange;
        this.habitat = habitat;
        this.callDescription = callDescription;
        this.confusedWith = confusedWith;
        this.images = images;
        this.regions = regions;
        this.mapFile = mapFile;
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

    /**
     * The name shown to the user.
     */
    public String getName() {
        return commonName;
    }

    public String getAudio() {
        return audio;
    }

    public String getAudioUrl() {
        return audio;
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

    public String getConfused() {
        return confusedWith;
    }

    public String getConfusedWith() {
        return confusedWith;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public ArrayList<String> getImageUrls() {
        return images;
    }

    public ArrayList<String> getPhotoUrls() {
        return images;
    }

    public int[] getRegions() {
        return regions;
    }

    public int[] getRegionIds() {
        return regions;
    }

    public String getMapFile() {
        return mapFile;
    }

    public String getRegionMapUrl() {
        return mapFile;
    }

    /**
     * The sync saves the species' picture as images/<id>.jpeg, so its name is the id.
     */
    public String getImageName() {
        return String.valueOf(id);
    }
}
