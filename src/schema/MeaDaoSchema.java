/*
 * main reads the output directory from its first argument, creates it and generates both schemas
 * into it. appSchema declares entities in column order, using two helpers: synced adds the Long
 * key and the Id interface, and convention appends a convention_id column. Relations are added
 * only after both sides exist. They reuse the Property object returned when the foreign key column
 * was declared, so each relation and its column stay one column.
 */
import org.greenrobot.greendao.generator.DaoGenerator;
import org.greenrobot.greendao.generator.Entity;
import org.greenrobot.greendao.generator.Property;
import org.greenrobot.greendao.generator.Schema;

/**
 * The greenDAO model of the app's two databases, run by the build (generate-sources) with the
 * greenDAO generator: java -cp <generator class path> MeaDaoSchema.java <out dir>.
 * model.greenDao is the app database (schema version 58, where DatabaseHelper's upgrade steps
 * end); model.marketDao is the market database. Each entity holds the properties the code uses,
 * in the order that constructors and cursor positions fix. Entities with a Long key implement
 * interfaces.Id, so DatabaseController's insertJSON* methods can sync them.
 */
public class MeaDaoSchema {

    /**
     * Written by the generator into each synced entity's implements clause, so it must name the
     * interface's real package.
     */
    private static final String ID = "net.caldetra.mea.interfaces.Id";

    public static void main(String[] args) throws Exception {
        // The directory argument is required; with none, args[0] throws.
        String outDir = args[0];
        // mkdirs returns false when the directory already exists; the result is ignored and
        // generation goes on.
        new java.io.File(outDir).mkdirs();
        // The two schemas use different packages, so their generated files do not collide in one
        // directory.
        new DaoGenerator().generateAll(appSchema(), outDir);
        new DaoGenerator().generateAll(marketSchema(), outDir);
    }

    /** The market database: the instances (organisers' communities) the user added. */
    private static Schema marketSchema() {
        // This database has its own version 1, independent of the app database's.
        Schema schema = new Schema(1, "net.caldetra.mea.model.marketDao");
        Entity instance = schema.addEntity("Instance");
        // Keyed by the string code rather than a Long id, so Instance does not implement
        // interfaces.Id.
        instance.addStringProperty("code").primaryKey();
        instance.addStringProperty("name");
        return schema;
    }

    /** An entity with a Long key "id" (column _id) that implements interfaces.Id. */
    private static Entity synced(Schema schema, String name) {
        Entity entity = schema.addEntity(name);
        entity.addIdProperty();
        // Every entity built through this helper becomes syncable by the insertJSON* methods.
        entity.implementsInterface(ID);
        return entity;
    }

    private static Property convention(Entity entity) {
        // The property is returned so that a caller can use convention_id as a foreign key, as
        // Survey does.
        return entity.addLongProperty("convention_id").getProperty();
    }

    private static Schema appSchema() {
        Schema schema = new Schema(58, "net.caldetra.mea.model.greenDao");

        Entity convention = synced(schema, "Convention");
        convention.addStringProperty("name");
        convention.addStringProperty("start");
        convention.addStringProperty("end");
        convention.addStringProperty("timezone");
        convention.addStringProperty("feature_image");
        convention.addStringProperty("city");
        convention.addStringProperty("country");
        convention.addStringProperty("visibile");
        convention.addStringProperty("is_global");
        convention.addStringProperty("is_community");
        convention.addLongProperty("userGroup_id");

        // Person: the 20-argument constructor and SELECT * cursor positions fix this order.
        Entity person = schema.addEntity("Person");
        // Keyed by the string ID rather than a Long, so Person is not built with synced and
        // implements no Id.
        person.addStringProperty("ID").primaryKey();
        // These 13 names follow ID, and 6 more properties come after them: 1 + 13 + 6 = 20
        // constructor arguments. Inserting a name anywhere in this array shifts every later
        // position.
        for (String name : new String[]{"title", "firstname", "lastname", "comperatorFirstname",
                "comperatorLastname", "fotoPath", "thumbnailPath", "email", "company", "position",
                "shortInfo", "city", "deleted"}) {
            person.addStringProperty(name);
        }
        person.addBooleanProperty("needSync");
        person.addBooleanProperty("favorite");
        person.addLongProperty("personUnixTS");
        person.addLongProperty("setupCompleteUnixTS");
        person.addStringProperty("xing");
        person.addStringProperty("linkedIn");

        // ConventionProfile: the 16-argument constructor fixes this order; the key is the
        // convention id followed by the person id.
        Entity conventionProfile = schema.addEntity("ConventionProfile");
        // With the 14 properties that follow here, plus convention_id from convention(), this
        // makes 16; so convention() must stay the last column.
        conventionProfile.addStringProperty("id").primaryKey();
        conventionProfile.addStringProperty("chat_allowed");
        conventionProfile.addStringProperty("email_allowed");
        conventionProfile.addStringProperty("visible");
        conventionProfile.addStringProperty("checkin");
        conventionProfile.addLongProperty("checkinUnixTS");
        // With notNull, the generated field is a primitive int, as it is for rank and score.
        conventionProfile.addIntProperty("matchmaking").notNull();
        conventionProfile.addLongProperty("setupCompleteUnixTS");
        conventionProfile.addLongProperty("personUnixTS");
        conventionProfile.addStringProperty("exhibitor_id");
        conventionProfile.addIntProperty("rank").notNull();
        conventionProfile.addIntProperty("score").notNull();
        conventionProfile.addStringProperty("person_ticket");
        conventionProfile.addBooleanProperty("belongsToConvention");
        conventionProfile.addStringProperty("person_id");
        convention(conventionProfile);
        // Lets whole ConventionProfile objects be serialised.
        conventionProfile.implementsSerializable();

        Entity conventionHasPersonGroups = synced(schema, "ConventionHasPersonGroups");
        // The group id is paired with the convention through convention_id.
        conventionHasPersonGroups.addLongProperty("group_id");
        convention(conventionHasPersonGroups);

        Entity groupIsInGroup = synced(schema, "GroupIsInGroup");
        groupIsInGroup.addLongProperty("groupID");
        groupIsInGroup.addLongProperty("parentID");

        // No convention column here: raw SQL joins it with convention_profile unqualified.
        Entity personHasGroups = schema.addEntity("PersonHasGroups");
        personHasGroups.addStringProperty("person_id");
        personHasGroups.addLongProperty("group_id");

        Entity tag = synced(schema, "Tag");
        // The table is named Tags while the entity stays Tag.
        tag.setDbName("Tags");
        tag.addStringProperty("name");
        convention(tag);

        // PersonHasTags: the 4-argument constructor fixes this order.
        Entity personHasTags = schema.addEntity("PersonHasTags");
        personHasTags.addStringProperty("person_id");
        // Kept as a Property so the to-one below reads the same column.
        Property tagId = personHasTags.addLongProperty("tag_id").getProperty();
        personHasTags.addStringProperty("tag_type");
        // person_id, tag_id, tag_type and then convention_id are the four constructor arguments in
        // order.
        convention(personHasTags);
        // getTag loads the Tag whose id equals tag_id.
        personHasTags.addToOne(tag, tagId, "tag");

        Entity personListSync = schema.addEntity("PersonListSync");
        personListSync.addStringProperty("timestamp");
        // The convention is held in conventionId here rather than in the helper's convention_id
        // column.
        personListSync.addLongProperty("conventionId");

        Entity personMetaFields = synced(schema, "PersonMetaFields");
        personMetaFields.addStringProperty("person_id");
        personMetaFields.addLongProperty("metaField_id");
        personMetaFields.addStringProperty("dataValue");
        // kept with the user's Profile, which UserPreferences serialises
        personMetaFields.implementsSerializable();

        Entity metaFields = synced(schema, "MetaFields");
        metaFields.addStringProperty("name");
        metaFields.addStringProperty("type");
        metaFields.addStringProperty("fieldRegex");
        metaFields.addBooleanProperty("required");
        metaFields.addIntProperty("position");
        convention(metaFields);

        Entity metaFieldOptions = synced(schema, "MetaFieldOptions");
        metaFieldOptions.addLongProperty("metaField_id");
        metaFieldOptions.addStringProperty("name");
        convention(metaFieldOptions);

        Entity personListConfiguration = synced(schema, "PersonListConfiguration");
        personListConfiguration.addLongProperty("primaryId");
        personListConfiguration.addLongProperty("secondId");
        convention(personListConfiguration);

        Entity day = synced(schema, "Day");
        day.addStringProperty("day_date");
        convention(day);

        // Note: its key is the id of the event it belongs to (Event.getNote, through note_id).
        Entity note = synced(schema, "Note");
        // Active entities are generated with their DAO session, which lets them load their
        // relations and refresh themselves.
        note.setActive(true);
        note.addStringProperty("text");
        note.addStringProperty("time");
        note.addBooleanProperty("deleted");

        Entity event = synced(schema, "Event");
        event.setDbName("events");
        event.setActive(true);
        event.addStringProperty("name");
        event.addStringProperty("desc");
        // With notNull, these flags become primitive booleans in the generated Event.
        event.addBooleanProperty("planner").notNull();
        event.addBooleanProperty("notes").notNull();
        event.addBooleanProperty("question").notNull();
        event.addBooleanProperty("eventrating").notNull();
        event.addFloatProperty("userRating");
        convention(event);
        // set when the user's note is stored, so that Event.refresh() finds a new note
        Property eventNoteId = event.addLongProperty("note_id").getProperty();
        // getNote loads the Note whose key equals note_id.
        event.addToOne(note, eventNoteId, "note");

        Entity blockCategory = synced(schema, "BlockCategory");
        blockCategory.addStringProperty("name");
        blockCategory.addStringProperty("color");
        convention(blockCategory);

        Entity block = synced(schema, "Block");
        block.setDbName("blocks");
        block.addStringProperty("parent_id");
        // event_id and day_id are each shared between the to-one links below and the reverse list
        // on Event.
        Property blockEventId = block.addLongProperty("event_id").getProperty();
        Property blockDayId = block.addLongProperty("day_id").getProperty();
        block.addStringProperty("start");
        block.addStringProperty("end");
        block.addLongProperty("startUnix");
        block.addBooleanProperty("inPlaner").notNull();
        block.addStringProperty("room");
        block.addStringProperty("roomLink");
        block.addStringProperty("booking");
        block.addBooleanProperty("isBooked").notNull();
        convention(block);
        block.addToOne(event, blockEventId, "event");
        block.addToOne(day, blockDayId, "day");
        // Event.getBlockList loads the blocks whose event_id equals the event's id, so it uses the
        // same column as Block's own link to its event.
        event.addToMany(block, blockEventId, "blockList");

        Entity blockHaveBlockCategory = synced(schema, "BlockHaveBlockCategory");
        Property categoryBlockId = blockHaveBlockCategory.addLongProperty("block_id").getProperty();
        Property categoryId = blockHaveBlockCategory.addLongProperty("blockCategory_id").getProperty();
        convention(blockHaveBlockCategory);
        blockHaveBlockCategory.addToOne(blockCategory, categoryId, "blockCategory");
        // Block.getHaveBlockCategory lists the link rows whose block_id matches; each row reaches
        // its category through blockCategory_id.
        block.addToMany(blockHaveBlockCategory, categoryBlockId, "haveBlockCategory");

        Entity blockHaveUserGroup = synced(schema, "BlockHaveUserGroup");
        // The table name differs from the entity name.
        blockHaveUserGroup.setDbName("Block_have_UserGroup");
        blockHaveUserGroup.addLongProperty("block_id");
        blockHaveUserGroup.addLongProperty("userGroup_id");
        convention(blockHaveUserGroup);

        Entity eventsHaveSpeakers = synced(schema, "EventsHaveSpeakers");
        Property speakerEventId = eventsHaveSpeakers.addLongProperty("event_id").getProperty();
        // A string column, to match Person's string key for the to-one below.
        Property speakerId = eventsHaveSpeakers.addStringProperty("speaker_id").getProperty();
        convention(eventsHaveSpeakers);
        eventsHaveSpeakers.addToOne(person, speakerId, "person");
        // Event.getEventsHaveSpeakersList lists the speaker rows whose event_id matches.
        event.addToMany(eventsHaveSpeakers, speakerEventId, "eventsHaveSpeakersList");

        // surveys: raw SQL reads its 7 columns by position (id, name, start, end, then the rest).
        Entity survey = synced(schema, "Survey");
        survey.setDbName("surveys");
        survey.addStringProperty("name");
        survey.addStringProperty("start");
        survey.addStringProperty("end");
        // send and participation, then convention_id from the helper, fill columns 5 to 7. A
        // property added before convention() here would move convention_id out of position 7.
        survey.addBooleanProperty("send");
        survey.addStringProperty("participation");
        Property surveyConventionId = convention(survey);
        // Reuses the convention_id property the helper returned, so the relation reads that
        // column.
        survey.addToOne(convention, surveyConventionId, "convention");

        Entity question = synced(schema, "Question");
        // SurveyFragment selects questions by surveyId, orders them by position and treats the
        // type "rating" as a star answer.
        question.addLongProperty("surveyId");
        question.addStringProperty("question");
        question.addStringProperty("type");
        question.addIntProperty("position");
        convention(question);

        Entity eventsHaveVotings = synced(schema, "EventsHaveVotings");
        eventsHaveVotings.setDbName("events_have_votings");
        Property votingEventId = eventsHaveVotings.addLongProperty("event_id").getProperty();
        Property votingSurveyId = eventsHaveVotings.addLongProperty("surveyId").getProperty();
        eventsHaveVotings.addStringProperty("event_voting_name");
        eventsHaveVotings.addIntProperty("voting_position");
        convention(eventsHaveVotings);
        eventsHaveVotings.addToOne(event, votingEventId, "event");
        // Each voting row links to its event and its survey through its own two columns.
        eventsHaveVotings.addToOne(survey, votingSurveyId, "survey");

        Entity wallOfIdea = synced(schema, "WallOfIdea");
        wallOfIdea.addStringProperty("name");
        convention(wallOfIdea);

        Entity eventsHaveWalls = synced(schema, "EventsHaveWalls");
        eventsHaveWalls.addLongProperty("event_id");
        eventsHaveWalls.addLongProperty("wallOfIdea_id");
        eventsHaveWalls.addStringProperty("name");
        eventsHaveWalls.addIntProperty("position");
        convention(eventsHaveWalls);

        Entity woiPost = synced(schema, "WoiPost");
        // WOIFragment selects posts by wallOfIdea_id and orders them by id.
        woiPost.addLongProperty("wallOfIdea_id");
        woiPost.addStringProperty("text");
        convention(woiPost);

        Entity woiLike = synced(schema, "WoiLike");
        woiLike.addLongProperty("woiPost_id");
        convention(woiLike);

        Entity quiz = synced(schema, "Quiz");
        quiz.addStringProperty("name");
        quiz.addLongProperty("starttime");
        quiz.addLongProperty("endtime");
        quiz.addBooleanProperty("finished");
        convention(quiz);

        Entity quizHaveUserGroup = synced(schema, "QuizHaveUserGroup");
        quizHaveUserGroup.addLongProperty("quiz_id");
        quizHaveUserGroup.addLongProperty("userGroup_id");
        convention(quizHaveUserGroup);

        Entity eventsHaveQuiz = synced(schema, "EventsHaveQuiz");
        eventsHaveQuiz.addLongProperty("event_id");
        eventsHaveQuiz.addLongProperty("quiz_id");
        eventsHaveQuiz.addIntProperty("position");
        convention(eventsHaveQuiz);

        Entity eventRating = synced(schema, "EventRating");
        eventRating.addLongProperty("event_id");
        eventRating.addFloatProperty("rate");
        convention(eventRating);

        Entity reminder = synced(schema, "Reminder");
        reminder.addLongProperty("block_id");
        reminder.addIntProperty("remindSpan");
        convention(reminder);

        Entity document = synced(schema, "Document");
        document.addStringProperty("document_name");
        document.addLongProperty("document_size");
        document.addLongProperty("document_ts");
        // the event a document belongs to (DocumentQueries.getDocumentsListByEventId)
        document.addLongProperty("event_id");
        convention(document);

        Entity documentHaveUserGroup = synced(schema, "DocumentHaveUserGroup");
        documentHaveUserGroup.addLongProperty("document_id");
        documentHaveUserGroup.addLongProperty("userGroup_id");
        convention(documentHaveUserGroup);

        Entity dashboardItems = synced(schema, "DashboardItems");
        dashboardItems.addStringProperty("type");
        dashboardItems.addStringProperty("data");
        dashboardItems.addIntProperty("position");
        convention(dashboardItems);

        // the images of the convention's galleries (dashboard gallery tile, GalleryFragment)
        Entity galleryImage = synced(schema, "GalleryImage");
        galleryImage.addLongProperty("gallery_id");
        galleryImage.addStringProperty("url");
        galleryImage.addIntProperty("position");
        convention(galleryImage);

        Entity locations = synced(schema, "Locations");
        locations.addBooleanProperty("needSync");
        convention(locations);

        Entity languages = synced(schema, "Languages");
        languages.addStringProperty("language");
        languages.addBooleanProperty("isDefault");
        convention(languages);

        // Tables that only the upgrade steps name.
        for (String name : new String[]{"Chat", "ContextHint", "News", "Poi", "PoiLayer", "SAML",
                "Ticket", "WhiteListEntry"}) {
            // The property returned by convention() is not needed here.
            convention(synced(schema, name));
        }
        return schema;
    }
}
