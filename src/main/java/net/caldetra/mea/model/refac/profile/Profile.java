/*
 * Carries one person's profile between the CMS and the app. Gson fills the fields from the JSON
 * names in the SerializedName annotations, and the same names go back out when a Profile is
 * serialized. Before the meta entries are stored, mapToDb must run, for example through
 * ProfileResponse.mapToDb, to stamp each entry with personId and copy its JSON values into the
 * database columns. Java serialization of a Profile also writes userProfile and every meta entry,
 * so those types must be serializable as well.
 */
package net.caldetra.mea.model.refac.profile;

import com.google.gson.annotations.SerializedName;

import net.caldetra.mea.model.greenDao.ConventionProfile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's profile as the CMS sends it: the global person data, and in a convention context the
 * convention's settings (chat, mail, visibility, tags) and its ConventionProfile. The JSON names are
 * those of the CMS's person records.
 */
public class Profile implements Serializable {

    /**
     * Written into every meta entry by mapToDb, so it must be set before that call; a null id is
     * copied as null.
     */
    @SerializedName("person_id")
    private String personId;
    @SerializedName("person_email")
    private String personEmail;
    @SerializedName("person_title")
    private String personTitle;
    @SerializedName("person_firstname")
    private String firstName;
    @SerializedName("person_lastname")
    private String lastName;
    @SerializedName("username")
    private String username;
    @SerializedName("password")
    private String password;
    @SerializedName("password_confirm")
    private String passwordConfirm;
    @SerializedName("person_photo")
    private String photo;
    @SerializedName("person_thumbnail")
    private String thumbnail;
    @SerializedName("person_mobile")
    private String mobile;
    @SerializedName("provider_id")
    private String providerId;
    @SerializedName("person_chat")
    private String chat;
    @SerializedName("person_email_flag")
    private String emailFlag;
    @SerializedName("visible")
    private String visible;
    @SerializedName("person_ticket")
    private String personTicket;
    /**
     * No initializer, so it stays null when the JSON lacks the key; getHasTags(true) turns that
     * into an empty list.
     */
    @SerializedName("has_tags")
    private List<String> hasTags;
    @SerializedName("search_tags")
    private List<String> searchTags;
    /**
     * Gson builds Profile through its no-argument constructor, so this list and meta stay empty,
     * not null, when their keys are absent from the JSON.
     */
    @SerializedName("groups")
    private List<String> groups = new ArrayList<>();
    @SerializedName("meta")
    private List<ProfileMeta> meta = new ArrayList<>();
    /**
     * Null when the JSON carries no "user_profile" object.
     */
    @SerializedName("user_profile")
    private ConventionProfile userProfile;
    /**
     * The timestamps are boxed Longs: null means no value was sent, so unboxing one without a
     * check can throw.
     */
    @SerializedName("person_unix_ts")
    private Long personUnixTS;
    @SerializedName("setup_complete_unix_ts")
    private Long setupCompleteUnixTS;
    @SerializedName("convention_person_unix_ts")
    private Long conventionPersonUnixTS;
    @SerializedName("convention_setup_complete_unix_ts")
    private Long conventionSetupCompleteUnixTS;
    @SerializedName("last_checkin_unix_ts")
    private Long lastCheckinUnixTS;

    public String getPersonId() { return personId; }
    public void setPersonId(String personId) { this.personId = personId; }
    public String getPersonEmail() { return personEmail; }
    public void setPersonEmail(String personEmail) { this.personEmail = personEmail; }
    public String getPersonTitle() { return personTitle; }
    public void setPersonTitle(String personTitle) { this.personTitle = personTitle; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getPasswordConfirm() { return passwordConfirm; }
    public void setPasswordConfirm(String passwordConfirm) { this.passwordConfirm = passwordConfirm; }
    public String getPhoto() { return photo; }
    public void setPhoto(String photo) { this.photo = photo; }
    public String getThumbnail() { return thumbnail; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getProviderId() { return providerId; }
    public String getChat() { return chat; }
    public void setChat(String chat) { this.chat = chat; }
    public String getEmailFlag() { return emailFlag; }
    public void setEmailFlag(String emailFlag) { this.emailFlag = emailFlag; }
    public String getVisible() { return visible; }
    public void setVisible(String visible) { this.visible = visible; }
    public String getPersonTicket() { return personTicket; }
    /**
     * The matching getter takes a flag, getHasTags(boolean), rather than following the plain
     * getter pattern.
     */
    public void setHasTags(List<String> hasTags) { this.hasTags = hasTags; }
    public List<String> getSearchTags() { return searchTags; }
    public void setSearchTags(List<String> searchTags) { this.searchTags = searchTags; }
    public List<String> getGroups() { return groups; }
    public void setGroups(List<String> groups) { this.groups = groups; }
    public List<ProfileMeta> getMeta() { return meta; }
    public ConventionProfile getUserProfile() { return userProfile; }
    public Long getPersonUnixTS() { return personUnixTS; }
    public Long getSetupCompleteUnixTS() { return setupCompleteUnixTS; }
    /**
     * Takes a primitive long, so unlike setConventionSetupCompleteUnixTS it can never reset the
     * value to null.
     */
    public void setSetupCompleteUnixTimestamp(long timestamp) { this.setupCompleteUnixTS = timestamp; }
    public Long getConventionPersonUnixTS() { return conventionPersonUnixTS; }
    public Long getConventionSetupCompleteUnixTS() { return conventionSetupCompleteUnixTS; }
    public void setConventionSetupCompleteUnixTS(Long timestamp) { this.conventionSetupCompleteUnixTS = timestamp; }
    public Long getLastCheckinUnixTS() { return lastCheckinUnixTS; }

    /**
     * Prepares the profile's meta fields for the database: their values move into the entity's
     * columns and they belong to this person.
     */
    public void mapToDb() {
        // Each entry is stamped with the person before its own mapToDb runs, so every entity
        // leaves this loop with person, field id and value set.
        for (ProfileMeta profileMeta : meta) {
            profileMeta.setPerson_id(personId);
            profileMeta.mapToDb();
        }
    }

    /**
     * The user's own tags; with orEmpty an empty list stands for none instead of null.
     */
    public List<String> getHasTags(boolean orEmpty) {
        // With orEmpty false a missing list comes back as null. Otherwise a fresh empty list is
        // returned, so adding to it never reaches the profile, while a present list is the field
        // itself and changes to it do.
        if (hasTags == null && orEmpty) {
            return new ArrayList<>();
        }
        return hasTags;
    }
}
