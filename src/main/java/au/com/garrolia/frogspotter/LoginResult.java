package au.com.garrolia.frogspotter;

/**
 * What a successful login hands back: the API key and the user's id.
 */
public class LoginResult {
    private final String apiKey;
    private final String userId;

    /**
     * Both values are stored as given; nothing here checks them for null or empty.
     */
    public LoginResult(String apiKey, String userId) {
        this.apiKey = apiKey;
        this.userId = userId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getUserId() {
        return userId;
    }
}
