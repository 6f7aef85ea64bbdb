/*
 * insertProgramData parses the payload once and hands each named array to insertEntities in a
 * fixed order, together with its DAO, entity class and the convention id. insertEntities returns
 * at once for a missing array or after sCancelImport is set. A cancelled import therefore skips
 * the remaining lists, while the rating pass on events still runs. Right after the events are
 * stored, every event in the table with a null UserRating is set to 0.
 */
package net.caldetra.mea.database;

import com.joshdholtz.sentry.Sentry;

import net.caldetra.mea.model.greenDao.*;
import net.caldetra.mea.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports a convention's programme payload: one list per table (events, blocks, categories,
 * speakers, surveys and questions, votings, walls, quizzes, documents, groups, tags, meta fields,
 * locations, gallery images and the links between them). Each list replaces the convention's rows of its table;
 * a list that is missing leaves its table as it is.
 */
public class ProgramData extends EntityData {
    private static final String TAG = ProgramData.class.getSimpleName();

    /**
     * A null conventionId imports the rows without adding a convention_id to them.
     */
    public void insertProgramData(String data, Long conventionId) {
        // The breadcrumb is recorded before parsing, so it exists even when the payload turns out
        // to be malformed.
        Sentry.addBreadcrumb("Imports", "import programme " + conventionId);
        try {
            JSONObject program = new JSONObject(data);
            DaoSession s = mDaoSession;
            // Events go first, so the rating pass below also covers events that this import just
            // added.
            insertEntities(program.optJSONArray("events"), s.getEventDao(), Event.class, conventionId);
            // a guest's rating of an event starts at 0 (the event details read it as a number)
            for (Event event : s.getEventDao().queryBuilder().where(EventDao.Properties.UserRating.isNull()).list()) {
                // The query has no convention filter, so unrated events of other conventions are
                // set to 0 as well.
                event.setUserRating(0f);
                // Each event is written by its own update, one for each unrated event.
                event.update();
            }
            // The return value of every call is ignored, so a list that insertEntities skips,
            // because its key is missing or the import was cancelled, goes unreported.
            insertEntities(program.optJSONArray("blocks"), s.getBlockDao(), Block.class, conventionId);
            insertEntities(program.optJSONArray("categories"), s.getBlockCategoryDao(), BlockCategory.class, conventionId);
            insertEntities(program.optJSONArray("blockCategories"), s.getBlockHaveBlockCategoryDao(), BlockHaveBlockCategory.class, conventionId);
            insertEntities(program.optJSONArray("blockUserGroups"), s.getBlockHaveUserGroupDao(), BlockHaveUserGroup.class, conventionId);
            // "speakers" holds event-speaker links, so it fills EventsHaveSpeakers, not a speaker
            // table.
            insertEntities(program.optJSONArray("speakers"), s.getEventsHaveSpeakersDao(), EventsHaveSpeakers.class, conventionId);
            insertEntities(program.optJSONArray("surveys"), s.getSurveyDao(), Survey.class, conventionId);
            insertEntities(program.optJSONArray("questions"), s.getQuestionDao(), Question.class, conventionId);
            // Likewise, "votings" fills the event-voting link table EventsHaveVotings.
            insertEntities(program.optJSONArray("votings"), s.getEventsHaveVotingsDao(), EventsHaveVotings.class, conventionId);
            insertEntities(program.optJSONArray("walls"), s.getWallOfIdeaDao(), WallOfIdea.class, conventionId);
            insertEntities(program.optJSONArray("eventWalls"), s.getEventsHaveWallsDao(), EventsHaveWalls.class, conventionId);
            insertEntities(program.optJSONArray("wallPosts"), s.getWoiPostDao(), WoiPost.class, conventionId);
            insertEntities(program.optJSONArray("quizzes"), s.getQuizDao(), Quiz.class, conventionId);
            insertEntities(program.optJSONArray("quizUserGroups"), s.getQuizHaveUserGroupDao(), QuizHaveUserGroup.class, conventionId);
            insertEntities(program.optJSONArray("eventQuizzes"), s.getEventsHaveQuizDao(), EventsHaveQuiz.class, conventionId);
            insertEntities(program.optJSONArray("documents"), s.getDocumentDao(), Document.class, conventionId);
            insertEntities(program.optJSONArray("documentUserGroups"), s.getDocumentHaveUserGroupDao(), DocumentHaveUserGroup.class, conventionId);
            // "groups" fills ConventionHasPersonGroups, the convention's person groups.
            insertEntities(program.optJSONArray("groups"), s.getConventionHasPersonGroupsDao(), ConventionHasPersonGroups.class, conventionId);
            insertEntities(program.optJSONArray("groupParents"), s.getGroupIsInGroupDao(), GroupIsInGroup.class, conventionId);
            insertEntities(program.optJSONArray("tags"), s.getTagDao(), Tag.class, conventionId);
            insertEntities(program.optJSONArray("metaFields"), s.getMetaFieldsDao(), MetaFields.class, conventionId);
            insertEntities(program.optJSONArray("metaFieldOptions"), s.getMetaFieldOptionsDao(), MetaFieldOptions.class, conventionId);
            insertEntities(program.optJSONArray("personListConfiguration"), s.getPersonListConfigurationDao(), PersonListConfiguration.class, conventionId);
            insertEntities(program.optJSONArray("locations"), s.getLocationsDao(), Locations.class, conventionId);
            insertEntities(program.optJSONArray("galleryImages"), s.getGalleryImageDao(), GalleryImage.class, conventionId);
        } catch (JSONException e) {
            // Only the payload parse throws a JSONException here, so a malformed payload imports
            // nothing and also skips the rating pass.
            Log.e(TAG, "insertProgramData: " + e);
        }
    }
}
