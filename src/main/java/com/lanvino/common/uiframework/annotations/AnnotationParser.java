package com.lanvino.common.uiframework.annotations;

import android.view.View;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.branding.ColoringProperties;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.collaboration.AbstractCollabPage;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the annotations present on screens and pages.
 * Reads the {@link Menu} and {@link Layout} class annotations into the menu and layout id fields.
 * <br>Injects views into fields annotated with {@link Inject} (or recolors them), and sets the object as
 * {@link View.OnClickListener} / {@link View.OnLongClickListener} on views whose fields are annotated with
 * {@link Clickable} / {@link LongClickable}.
 */
public final class AnnotationParser {

	private static final String TAG = AnnotationParser.class.getSimpleName();
	
	private static final Class<?>[] PARSABLE_CLASSES = 
		new Class[] {
			AbstractScreen.class,
			PageFragmentFeatureX.class,
			AbstractCollabPage.class
			};
	
	private static final String MENU_ID_FIELD_NAME = "mMenuId";
	private static final String LAYOUT_ID_FIELD_NAME = "mLayoutId";
	
	private static Map<String, List<Field>> fieldCache = new HashMap<String, List<Field>>();
	
	private AnnotationParser(){}
	
	/**
	 * Reads the {@link Menu} and {@link Layout} annotations of the object's class and assigns
	 * their values to the menu and layout id fields of the parsable base class
	 * @param aFragment the object whose class annotations are parsed
	 */
	public static void parsePredefinedFields(Object aFragment){
		try {
			Class<?> fragmentClass = aFragment.getClass();
			int menuId = -1, layoutId = -1;
			if(fragmentClass != null){
				if(fragmentClass.isAnnotationPresent(Menu.class)){
					menuId = fragmentClass.getAnnotation(Menu.class).value();
				}
				
				if(fragmentClass.isAnnotationPresent(Layout.class)){
					layoutId = fragmentClass.getAnnotation(Layout.class).value();
				}
			}
			
			//Walk up to the parsable base class that declares the id fields
			while (fragmentClass != null && !isParsable(fragmentClass)) {
				fragmentClass = fragmentClass.getSuperclass();
			}
			
			//this is for setting menu id
			assignIdToField(aFragment, fragmentClass, menuId, MENU_ID_FIELD_NAME);
			
			//this is for setting layout id
			assignIdToField(aFragment, fragmentClass, layoutId, LAYOUT_ID_FIELD_NAME);
		} catch (Exception ex) {
			Log.e(TAG,"Parsing data annotations went wrong, issue: ", ex);
		}
	}
	
	/**
	 * Handles the {@link Inject} annotated fields of the object's class and its parents
	 * @param aFragment the object whose fields are parsed
	 * @param aFragmentRoot the root layout of the UI which belongs to this object
	 * @param aFindWithinHierarchy {@code false} to inject the found views into the fields, {@code true} to only recolor them
	 */
	public static void parseViews(Object aFragment, View aFragmentRoot, boolean aFindWithinHierarchy) {
		try {
			List<Field> annotatedFields;
			Class<?> fragmentClass = aFragment.getClass();
			String className = fragmentClass.getName();
			annotatedFields = fieldCache.get(className);
			if (null == annotatedFields) {
				Log.d(TAG, "Field cache miss!");
				annotatedFields = new ArrayList<Field>();
				//Get all the fields including those defined in a parent class of this class
				while (fragmentClass != null && fragmentClass != Object.class) {
					annotatedFields.addAll(Arrays.asList(fragmentClass.getDeclaredFields()));
					fragmentClass = fragmentClass.getSuperclass();
				}
				fieldCache.put(className, annotatedFields);
			} else {
				Log.d(TAG, "Field cache hit!");
			}

			View viewById;
			for (final Field field : annotatedFields) {
				//Iterate through all fields annotated with Inject annotations
				if (field.isAnnotationPresent(Inject.class)) {
					viewById = injectAndRecolor(aFragment, aFragmentRoot, aFindWithinHierarchy, field);
					
					//We have a clickable view and the object implements OnClickListener, let's set it
					if(field.isAnnotationPresent(Clickable.class)){
						if (viewById != null && aFragment instanceof View.OnClickListener) {
							addClickListener(viewById, (View.OnClickListener) aFragment);
						}
					}
					//We have a long clickable view and the object implements OnLongClickListener, let's set it
					if(field.isAnnotationPresent(LongClickable.class)){
						if (viewById != null && aFragment instanceof View.OnLongClickListener) {
							addLongClickListener(viewById, (View.OnLongClickListener) aFragment);
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Parsing annotations went wrong, issue: ", ex);
		}
	}

	private static boolean isParsable(Class<?> aClass){
		boolean rv = false;
		for(Class<?> c : PARSABLE_CLASSES){
			if(c == aClass){
				rv = true;
				break;
			}
		}
		return rv;
	}
	
	private static boolean assignIdToField(Object aContainerObject, Class<?> aClazz, int aIdToAssign, String anIdVarName)
			throws IllegalAccessException {
		boolean rv = false;
		if (null != aClazz) {
			try {
				Field idField = aClazz.getDeclaredField(anIdVarName);
				idField.setAccessible(true);
				idField.setInt(aContainerObject, aIdToAssign);
				rv = true;
			} catch (NoSuchFieldException e) {
				// no field found for this class
			}
		} else {
			final String validClasses;
			StringBuilder buffer = new StringBuilder("[");
			for (Class<?> clazz : PARSABLE_CLASSES) {
				buffer.append(String.format(" %s", clazz.getSimpleName()));
			}
			buffer.append(" ]");
			validClasses = buffer.toString().trim();
			throw new RuntimeException(String.format("Did you try to parse data in a class that's not a subclass of these %s?", validClasses));
		}
		return rv;
	}
	
	private static void addClickListener(View aView, View.OnClickListener onClickListener) {
		if(aView == null || onClickListener == null){
			throw new RuntimeException("Cannot set click listener " + onClickListener + " to " + aView);
		}
		aView.setOnClickListener(onClickListener);
	}
	
	private static void addLongClickListener(View aView, View.OnLongClickListener onLongClickListener) {
		if(aView == null || onLongClickListener == null){
			throw new RuntimeException("Cannot set long click listener " + onLongClickListener + " to " + aView);
		}
		aView.setOnLongClickListener(onLongClickListener);
	}
	
	private static View injectAndRecolor(Object aFragment, View aFragmentRoot, boolean aFindWithinHierarchy, final Field field)
			throws IllegalAccessException {
		View rv = null;
		Inject anInject = field.getAnnotation(Inject.class);
		int resId = anInject.id();
		boolean readFromId = anInject.col();
		if(resId == Integer.MAX_VALUE){
			resId = anInject.value();
			readFromId = false;
		}
		String resName = anInject.name();
		ESetting back = anInject.back();
		ESetting fore = anInject.fore();
		int tag = anInject.tag();
		boolean inverted = anInject.inv();
		boolean shouldFade = anInject.fade();
		boolean thinFont = anInject.thin();
		
		if(null != resName && !resName.trim().isEmpty()){
			if(resId == Integer.MAX_VALUE){
				resId = Utils.getResourceId(resName);
			}
		}
		
		if (resId != Integer.MAX_VALUE) {
			rv = aFragmentRoot.findViewById(resId);
			if (null != rv) {
				//inject or assign the view to the given field(Object)
				if(!aFindWithinHierarchy){
					field.setAccessible(true);
					field.set(aFragment, rv);
				}else{
					if(readFromId){
						ColoringProperties colorer = Coloring.get().getCustomizer(field.getType());
						colorer.setBackgroundColor(back);
						colorer.setForegroundColor(fore, inverted);
						colorer.setTag(tag);
						colorer.setShouldFade(shouldFade);
						colorer.setThinFont(thinFont);
						colorer.setTarget(rv);
						colorer.applyChanges();
					}
				}
			} else {
				Log.w(TAG, "Could not find view for " + field.getName());
			}
		}
		return rv;
	}
}
