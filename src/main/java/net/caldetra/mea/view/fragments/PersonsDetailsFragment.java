package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.caldetra.mea.R;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * A person's details; here only the name, title and company that the event details' speaker rows
 * lead to (the person issue completes it).
 */
public class PersonsDetailsFragment extends MeaFragment {

    private static String mName;
    private String mPersonId;

    public PersonsDetailsFragment() {
    }

    public PersonsDetailsFragment(String personId) {
        mPersonId = personId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.persons_details_fragment, container, false);
        layout.setBackgroundColor(mColors.getBackgroundColor());
        Person person = mDaoSession.getPersonDao().load(mPersonId);
        if (person != null) {
            String title = person.getTitle() == null || person.getTitle().isEmpty() ? "" : person.getTitle() + " ";
            ((MeaRegularTextView) layout.findViewById(R.id.personName)).setText(title + person.getFirstname() + " " + person.getLastname());
            ((MeaRegularTextView) layout.findViewById(R.id.personCompany)).setText(person.getCompany());
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        enableBackButton();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
