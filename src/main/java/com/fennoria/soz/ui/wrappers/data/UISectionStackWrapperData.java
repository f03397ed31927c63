package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.soz.ui.wrappers.UIWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class stores data for UISectionStackWrapper.
 * 
 */
public class UISectionStackWrapperData extends UIWrapperData {
	/**
	 * list of section definitions
	 */
	private List<Section> sections;
	/**
	 * opened section indexes
	 */
	private Set<Integer> openedSectionIndexes;

	/**
	 * @return the sections
	 */
	public List<Section> getSections() {
		return this.sections;
	}

	/**
	 * checks if section is open
	 * 
	 * @param index
	 * @return
	 */
	public boolean isOpen(int index) {
		// A null set means no section was ever opened, so every index counts as closed.
		return this.openedSectionIndexes != null && this.openedSectionIndexes.contains(index);
	}

	/**
	 * open or close section specified by index
	 * @param index
	 */
	public void openClose(int index) {
		if(openedSectionIndexes == null) {
			this.openedSectionIndexes = new HashSet<Integer>();
		}
		if(this.openedSectionIndexes.contains(index)) {
			// The set holds Integer values, so remove deletes the value itself, not an element at
			// a position.
			this.openedSectionIndexes.remove(index);
		} else {
			this.openedSectionIndexes.add(index);
		}
	}

	/**
	 * @param title
	 * @param wrapper
	 * @param isOpen
	 */
	public void addSection(String title, UIWrapper wrapper, boolean isOpen, boolean isFrozen) {
		// Sections added through this overload are visible.
		addSection(title, wrapper, isOpen, isFrozen, true);
	}
	
	/**
	 * @param title
	 * @param wrapper
	 * @param isOpen
	 */
	public void addSection(String title, UIWrapper wrapper, boolean isOpen, boolean isFrozen, boolean isVisible) {
		if(this.sections == null) {
			this.sections = new ArrayList<Section>();
		}
		if(wrapper != null) {
			// The content wrapper becomes a child of this stack's wrapper. A null wrapper gives a
			// section without content.
			getWrapper().addChildWrapper(wrapper);
		}
		this.sections.add(new Section(title, wrapper, isFrozen, isVisible));
		if(isOpen) {
			// The new section's index is size - 1. For example, the third section added gets index
			// 2.
			this.openClose(this.sections.size() - 1);
		}
	}

	/**
	 * delete section by wrapper
	 * 
	 * @param wrapper
	 * @param move
	 */
	public void deleteSection(UIWrapper wrapper, boolean move) {
		// With move, the match is by wrapper name and later wrappers shift one slot back while
		// titles and flags stay in place; the last section is then dropped. For example, A:a, B:b,
		// C:c minus b gives A:a, B:c. Without move, the matching section is removed outright.
		// Opened indexes are not shifted.
		Section previousSection = null;
		for(Iterator<Section> it = sections.iterator(); it.hasNext();) {
			Section section = it.next();
			if(move && previousSection != null) {
				previousSection.setWrapper(section.getWrapper());
				previousSection = section;
			} else if(section.getWrapper() != null && section.getWrapper().getName().equals(wrapper.getName())) {
				if(move) {
					previousSection = section;
				} else {
					it.remove();
					break;
				}
			}
		}
		if(move && previousSection != null) {
			sections.remove(sections.size() - 1);
		}
	}

	/**
	 * Section of section stack
	 * 
	 */
	public class Section implements Serializable {
		/**
		 * title of section
		 */
		String title;
		/**
		 * true if section frozen
		 */
		boolean frozen;
		/**
		 * true - if section visible
		 */
		boolean visible;
		/**
		 * wrapper which acts as section content
		 */
		UIWrapper wrapper;
		/**
		 * constructor
		 * 
		 * @param title
		 * @param wrapper
		 */
		Section(String title, UIWrapper wrapper) {
			// Sections built without a visibility flag are visible.
			this(title, wrapper, false);
		}
		/**
		 * constructor
		 * @param title
		 * @param wrapper
		 * @param frozen
		 */
		Section(String title, UIWrapper wrapper, boolean frozen) {
			this.title = title;
			this.wrapper = wrapper;
			this.frozen = frozen;
			this.visible = true;
		}
		
		/** constructor
		 * 
		 * @param title
		 * @param wrapper
		 * @param frozen
		 * @param visible
		 */
		Section(String title, UIWrapper wrapper, boolean frozen, boolean visible) {
			this.title = title;
			this.wrapper = wrapper;
			this.frozen = frozen;
			this.visible = visible;
		}
		
		/**
		 * @return the title
		 */
		public String getTitle() {
			return this.title;
		}
		/**
		 * @return the wrapper
		 */
		public UIWrapper getWrapper() {
			return this.wrapper;
		}
		/**
		 * @param wrapper the wrapper to set
		 */
		private void setWrapper(UIWrapper wrapper) {
			this.wrapper = wrapper;
		}
		
		public void setFrozen(boolean frozen) {
			this.frozen = frozen;
		}

		/**
		 * @return the frozen
		 */
		public boolean isFrozen() {
			return this.frozen;
		}
		
		public boolean isVisible() {
			return visible;
		}
	}
}
