/*
 * Holds one frog survey in memory: its place, position, habitat, weather, calling level, species
 * abundances and the paths of its photos and audio. Screens fill it through setters, and
 * SurveyDatabase writes it to a table row and rebuilds it from one. The checks near the end decide
 * which section ticks and which status text the UI shows: isComplete, hasPlace, hasPhotos,
 * hasFrogsCalling and isReadyForSubmission. A place is held either as a placeId or as a free-text
 * placeName, and setting one clears the other.
 */
package au.com.garrolia.frogspotter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Survey {

    /**
     * The abundance text recorded for one species; the survey's map keys each entry by its
     * specieId.
     */
    public static class SpeciesAbundance {
        public int specieId;
        public String abundance;

        public SpeciesAbundance(int specieId, String abundance) {
            this.specieId = specieId;
            this.abundance = abundance;
        }
    }

    private int id;
    private int placeId;
    private String placeName;
    private boolean local;

    private double latitude, longitude;
    private long timeAdded;
    private boolean moonVisible;

    /**
     * Text fields start empty rather than null so that isComplete can call isEmpty on a freshly
     * created survey.
     */
    private String habitatType = "";
    private List<String> habitatConditions = new ArrayList<>();

    private String rain = "";
    private String wind = "";
    private String cloudCover = "";
    private String temperature = "";

    /**
     * -1 means no calling level has been chosen yet; hasFrogsCalling tests for it, and isComplete
     * treats 0 as needing no call type.
     */
    private int frogsCalling = -1;
    private String callType = "";

    private Map<Integer, SpeciesAbundance> species = new HashMap<>();

    private String audioPath;
    private int audioLength;
    private String photoPath0, photoPath1, photoPath2, photoPath3;
    private boolean rainLast2Days;

    /**
     * For a new survey: it is marked local and stamped with the current time in whole seconds.
     */
    public Survey(int id) {
        this.id = id;
        this.local = true;
        this.timeAdded = Utils.currentTimeSeconds();
    }

    /**
     * For rebuilding a stored survey; timeAdded stays 0 until the caller sets it from the row.
     */
    public Survey(int id, boolean local) {
        this.id = id;
        this.local = local;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setFrogsCalling(int levelFrogCalling) {
        this.frogsCalling = levelFrogCalling;
    }

    public void setTimeAdded(long timeAdded) {
        this.timeAdded = timeAdded;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public void setAudio(String audioPath, int audioLength) {
        this.audioPath = audioPath;
        this.audioLength = audioLength;
    }

    public void setPhotoPaths(String path0, String path1, String path2, String path3) {
        this.photoPath0 = path0;
        this.photoPath1 = path1;
        this.photoPath2 = path2;
        this.photoPath3 = path3;
    }

    public void setHabitatConditions(List<String> habitatConditions) {
        // Keeps the given list itself, so later changes to that list show through
        // getHabitatConditions.
        this.habitatConditions = habitatConditions;
    }

    public void setSpecies(Map<Integer, SpeciesAbundance> species) {
        this.species = species;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public void setCloudCover(String cloudCover) {
        this.cloudCover = cloudCover;
    }

    public void setMoonVisible(boolean moonVisible) {
        this.moonVisible = moonVisible;
    }

    /**
     * Choosing a listed place drops any free-text name, so only one form of place is held at a
     * time.
     */
    public void setPlaceId(int placeId) {
        this.placeId = placeId;
        this.placeName = null;
    }

    public String getCallType() {
        return callType;
    }

    public void setHabitatType(String habitatType) {
        this.habitatType = habitatType;
    }

    public void setRainLast2Days(boolean rainLast2Days) {
        this.rainLast2Days = rainLast2Days;
    }

    public String getCloudCover() {
        return cloudCover;
    }

    /**
     * The reverse of setPlaceId: a typed name resets placeId to 0, which hasPlace reads as no id.
     */
    public void setPlaceName(String placeName) {
        this.placeName = placeName;
        this.placeId = 0;
    }

    public List<String> getHabitatConditions() {
        return habitatConditions;
    }

    public void setRain(String rain) {
        this.rain = rain;
    }

    public Map<Integer, SpeciesAbundance> getSpecies() {
        return species;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public int getFrogsCalling() {
        return frogsCalling;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public String getHabitatType() {
        return habitatType;
    }

    public int getId() {
        return id;
    }

    /**
     * Builds a new four-slot array on each call; empty slots are null.
     */
    public String[] getPhotoPaths() {
        return new String[] { photoPath0, photoPath1, photoPath2, photoPath3 };
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isMoonVisible() {
        return moonVisible;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getRain() {
        return rain;
    }

    public boolean isRainLast2Days() {
        return rainLast2Days;
    }

    public int getPlaceId() {
        return placeId;
    }

    public String getTemperature() {
        return temperature;
    }

    public long getTimeAdded() {
        return timeAdded;
    }

    public String getWind() {
        return wind;
    }

    /**
     * Example: with frogsCalling 0, habitat "x" and all four weather fields filled, an empty
     * callType still gives true; with frogsCalling 2 the same values give false.
     */
    public boolean isComplete() {
        // habitat, frog call metadata and environment must all be provided
        return !habitatType.isEmpty() && (frogsCalling == 0 || !callType.isEmpty())
                && !rain.isEmpty() && !wind.isEmpty() && !cloudCover.isEmpty() && !temperature.isEmpty();
    }

    public boolean hasFrogsCalling() {
        return frogsCalling != -1;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Looks only at the first photo slot.
     */
    public boolean hasPhotos() {
        return photoPath0 != null;
    }

    /**
     * A latitude or longitude of exactly 0.0 counts as no position. Besides a position, it needs
     * either a placeId other than 0 or any non-null placeName.
     */
    public boolean hasPlace() {
        return latitude != 0.0 && longitude != 0.0 &&
                (placeId != 0 || placeName != null);
    }

    /**
     * Needs an audioLength of at least 3 * 60 = 180 (179 fails), a chosen calling level and
     * isComplete. Place and photos are not checked here.
     */
    public boolean isReadyForSubmission() {
        return audioLength >= 3 * 60 && hasFrogsCalling() && isComplete();
    }
}
