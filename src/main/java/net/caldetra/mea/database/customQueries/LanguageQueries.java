/*
 * Looks up the languages stored for a convention, sorted by language key. It answers two questions
 * from that list: whether a key is offered and which key is the default. Each call runs the query
 * again, so results follow the stored rows; getInstance creates the instance lazily and is not
 * synchronized.
 */
package net.caldetra.mea.database.customQueries;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.model.greenDao.Languages;
import net.caldetra.mea.model.greenDao.LanguagesDao;
import net.caldetra.mea.settings.GlobalPreferences;

import java.util.List;

/**
 * Lookups of the languages a convention offers.
 */
public class LanguageQueries
{
    private static LanguageQueries sInstance;

    public static LanguageQueries getInstance()
    {
        if( sInstance == null )
        {
            sInstance = new LanguageQueries();
        }
        return sInstance;
    }

    public List< Languages > getConventionLanguages( String conventionId )
    {
        return DatabaseController.getDaoSession().getLanguagesDao().queryBuilder()
                .where( LanguagesDao.Properties.Convention_id.eq( conventionId ) )
                .orderAsc( LanguagesDao.Properties.Language ).list();
    }

    public boolean containsLanguage( String languageKey, String conventionId )
    {
        for( Languages language : getConventionLanguages( conventionId ) )
        {
            // The comparison is exact and case-sensitive, so "DE" does not match "de".
            if( language.getLanguage().equals( languageKey ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The convention's default language, else its first one; a convention without languages
     * uses the app's language.
     */
    public String getDefaultLanguageKey( String conventionId )
    {
        List< Languages > languages = getConventionLanguages( conventionId );
        for( Languages language : languages )
        {
            // Boolean.TRUE.equals counts a null flag as not default; if several rows are flagged,
            // the first in key order wins.
            if( Boolean.TRUE.equals( language.getIsDefault() ) )
            {
                return language.getLanguage();
            }
        }
        // For example, "de" and "en" with no flag give "de", because the list is in key order.
        // With no rows, the app's current language is used, asked with "".
        return languages.isEmpty() ? GlobalPreferences.getInstance().getCurrentLanguage( "" ) : languages.get( 0 ).getLanguage();
    }
}
