/*
 * Holds the account's first and last name, password, e-mail and login as public fields, each set
 * once by the constructor.
 */
package unnamed;

/**
 * The user's account data as RecentStore keeps it.
 */
public final class UserProfile {
    public String firstName;
    public String lastName;
    public String password;
    public String email;
    public String login;

    public UserProfile(String firstName, String lastName, String password, String phone, String email,
            String street, String town, String login) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.email = email;
        this.login = login;
    }
}
