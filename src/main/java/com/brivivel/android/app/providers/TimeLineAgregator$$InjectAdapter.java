/*
 * Supplies TimeLineAgregator instances through Dagger's runtime linking. attach looks up one
 * binding for each constructor argument by its type key, getDependencies reports those same six
 * bindings to the linker, and get builds an agregator from their current values. attach must run
 * before get, because the binding fields stay null until it does. The constructor registers the
 * provide key, the members key and the class, and its true flag marks the binding as a singleton.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TimeLineAgregator$$InjectAdapter extends Binding<TimeLineAgregator>
    implements Provider<TimeLineAgregator> {
  /**
   * There is one binding for each TimeLineAgregator constructor parameter; attach fills these
   * fields and get reads them.
   */
  private Binding<HoustonProvider> houstonProvider;
  private Binding<ReactiveDataFacade> reactiveDataFacade;
  private Binding<SocialProvider> socialProvider;
  private Binding<TimeLineCustomItemsProvider> customItemsProvider;
  private Binding<SharedPreferences> preferences;
  private Binding<ObjectMapper> mapper;

  public TimeLineAgregator$$InjectAdapter() {
    super("com.brivivel.android.app.providers.TimeLineAgregator", "members/com.brivivel.android.app.providers.TimeLineAgregator", true, TimeLineAgregator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, TimeLineAgregator.class is passed as the
    // requester, and the adapter's own class loader resolves the type.
    houstonProvider = (Binding<HoustonProvider>) linker.requestBinding("com.brivivel.android.app.providers.HoustonProvider", TimeLineAgregator.class, getClass().getClassLoader());
    reactiveDataFacade = (Binding<ReactiveDataFacade>) linker.requestBinding("com.brivivel.android.app.providers.ReactiveDataFacade", TimeLineAgregator.class, getClass().getClassLoader());
    socialProvider = (Binding<SocialProvider>) linker.requestBinding("com.brivivel.android.app.providers.SocialProvider", TimeLineAgregator.class, getClass().getClassLoader());
    customItemsProvider = (Binding<TimeLineCustomItemsProvider>) linker.requestBinding("com.brivivel.android.app.providers.TimeLineCustomItemsProvider", TimeLineAgregator.class, getClass().getClassLoader());
    preferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", TimeLineAgregator.class, getClass().getClassLoader());
    mapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", TimeLineAgregator.class, getClass().getClassLoader());
  }

  /**
   * Used internally get dependencies of at run time
   * according to their dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The agregator has only constructor dependencies, so every binding goes into getBindings and
    // injectMembersBindings is left untouched.
    getBindings.add(houstonProvider);
    getBindings.add(reactiveDataFacade);
    getBindings.add(socialProvider);
    getBindings.add(customItemsProvider);
    getBindings.add(preferences);
    getBindings.add(mapper);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@link javax.inject.Provider#get()}.
   */
  @Override
  public TimeLineAgregator get() {
    // The arguments follow the constructor's parameter order exactly, and each call here
    // constructs a new instance.
    TimeLineAgregator result = new TimeLineAgregator(houstonProvider.get(), reactiveDataFacade.get(), socialProvider.get(), customItemsProvider.get(), preferences.get(), mapper.get());
    return result;
  }

}
