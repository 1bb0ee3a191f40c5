/*
 * Lets a Dagger 1 object graph build and fill an AttendeeFragment. attach looks up bindings for
 * the data facade, the String qualified with BriefcaseEventId, the helper repository and the
 * superclass members. getDependencies reports those bindings, and get creates a fragment with its
 * no-argument constructor and passes it to injectMembers, which sets the three fields and then
 * hands the object to the BaseAppFragment binding. attach has to run before get or injectMembers,
 * since the binding fields stay null until then.
 */
package com.brivivel.android.app.fragments;

import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.repository.HelperRepository;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AttendeeFragment$$InjectAdapter extends Binding<AttendeeFragment> implements Provider<AttendeeFragment>, MembersInjector<AttendeeFragment> {
  private Binding<ReactiveDataFacade> mReactiveDataFacade;
  private Binding<String> mBriefcaseEventId;
  private Binding<HelperRepository> mHelperRepository;
  private Binding<BaseAppFragment> baseAppFragmentBinding;

  public AttendeeFragment$$InjectAdapter() {
    // The second key, with the members/ prefix, is the one used to inject an existing instance;
    // the false flag leaves the binding unscoped, so each get call builds a new fragment.
    super("com.brivivel.android.app.fragments.AttendeeFragment", "members/com.brivivel.android.app.fragments.AttendeeFragment", false, AttendeeFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mReactiveDataFacade = (Binding<ReactiveDataFacade>) linker.requestBinding("com.brivivel.android.app.providers.ReactiveDataFacade", AttendeeFragment.class, getClass().getClassLoader());
    mBriefcaseEventId = (Binding<String>) linker.requestBinding("@com.brivivel.android.app.annotations.BriefcaseEventId()/java.lang.String", AttendeeFragment.class, getClass().getClassLoader());
    mHelperRepository = (Binding<HelperRepository>) linker.requestBinding("com.brivivel.android.app.repository.HelperRepository", AttendeeFragment.class, getClass().getClassLoader());
    baseAppFragmentBinding = (Binding<BaseAppFragment>) linker.requestBinding("members/com.brivivel.android.app.fragments.base.BaseAppFragment", AttendeeFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members set and none into the get set, because construction needs no
    // arguments and every dependency is set on a field.
    injectMembersBindings.add(mReactiveDataFacade);
    injectMembersBindings.add(mBriefcaseEventId);
    injectMembersBindings.add(mHelperRepository);
    injectMembersBindings.add(baseAppFragmentBinding);
  }

  @Override
  public AttendeeFragment get() {
    AttendeeFragment result = new AttendeeFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AttendeeFragment object) {
    object.mReactiveDataFacade = mReactiveDataFacade.get();
    object.mBriefcaseEventId = mBriefcaseEventId.get();
    object.mHelperRepository = mHelperRepository.get();
    // The superclass fields are filled last, after this class's own three.
    baseAppFragmentBinding.injectMembers(object);
  }
}
