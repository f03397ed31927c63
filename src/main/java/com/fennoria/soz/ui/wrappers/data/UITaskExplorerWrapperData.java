/*
 * Keeps the task tree behind a task explorer: top-level tasks sit in a list, every added task is
 * indexed by id in a cache, and each task's wrapper is added as a child of this data's own
 * wrapper. A current task is tracked once as a default and once per client tab. One stack of open
 * task ids, shared by all tabs and ordered by most recent selection, is moved by selecting,
 * minimizing and closing. Modal mappings send a selection of a task to its modal task while that
 * task exists. Closing first moves every current id off the closed subtree, then deletes the
 * subtree from the list, the cache, the stack and the modal map.
 */
package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.lib.ucatalog.common.data.TreeNode;
import com.fennoria.soz.ui.wrappers.UIControlPanelWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class UITaskExplorerWrapperData extends UIWrapperData {

	private static final long serialVersionUID = 1L;
	private List<Task> tasks;
	private String currentTaskId;
	/**
	 * Current task id per client tab id; methods given a null tab id use currentTaskId instead.
	 */
	private Map<String, String> currentTaskIds = Collections.synchronizedMap(new HashMap<String, String>());
	private UIControlPanelWrapper controlPanelWrapper;
	/**
	 * Maps a task id to its modal task id; created on the first setModalTask call.
	 */
	private Map<String, String> modalTasks;
	
	private String defaultTaskId;
	private String defaultTaskController;
	private String defaultTaskAction;
	private String defaultTaskTitle;
	private boolean defaultTaskSingleton = false;
	/**
	 * Created together with tasks on the first addTask, so methods that call taskCache.get without
	 * a null check need at least one task added before them.
	 */
	private Map<String, Task> taskCache;
	/**
	 * Top of the stack is the most recently selected task; every tab pushes to and pops from this
	 * same stack.
	 */
	private Stack<String> openTasks = new Stack<String>();
	
	public List<Task> getTasks() {
		return tasks;
	}
	
	/**
	 * Counts each top-level task plus all of its descendants, e.g. two roots where one has three
	 * descendants gives 2 + 3 = 5.
	 */
	public int getTaskAmount() {
		if (tasks == null) {
			return 0;
		}
		
		int amount = 0;
		for (Task task : tasks) {
			amount += 1 + task.getAllChildNodesAmount();
		}
		return amount;
	}
	
	public boolean hasTask(String taskId) {
		return taskCache != null && taskCache.containsKey(taskId);
	}
	
	public boolean isCurrent(String taskId) {
		return currentTaskId != null && currentTaskId.equals(taskId);
	}
	
	public boolean showTitle() {
		// Assumes the current id is still in the cache.
		return getCurrentTaskId() != null && taskCache.get(getCurrentTaskId()).getWrapper().isShowTaskTitle();
	}
	
	public String getCurrentTaskId() {
		return currentTaskId;
	}
	
	public String getCurrentParentTaskId() {
		return taskCache.get(currentTaskId).getParentTaskId();
	}
	
	/**
	 * Unknown ids are ignored, and a modal redirect is followed only once. Removing before pushing
	 * moves the id to the top without a duplicate, e.g. stack [a, b, c] and selecting a gives [b,
	 * c, a].
	 */
	public void setCurrentTaskId(String taskId) {
		if (hasTask(taskId)) {
			if (isModalTask(taskId)) {
				taskId = getModalTask(taskId);
			}
			this.currentTaskId = taskId;
			openTasks.remove(taskId);
			openTasks.push(taskId);
		}
	}
	
	/**
	 * The parent must already be registered, because its child list is read from the cache; a null
	 * or empty parent id makes the task a root.
	 */
	public void addTask(String taskId, String parentTaskId, UIWrapper wrapper,  String title, String hintTitle) {
		//Set title into the wrapper, even when the task is already known.
		wrapper.setTitle(title);
		
		if (taskCache != null && taskCache.containsKey(taskId)) {
			return;
		}
		
		if (tasks == null) {
			tasks = new ArrayList<Task>();
			taskCache = new HashMap<String, Task>();
		}

		Task task = new Task(taskId, parentTaskId, title, hintTitle, wrapper);
		if (parentTaskId == null || "".equals(parentTaskId)) {
			tasks.add(task);
		}
		else {
			taskCache.get(parentTaskId).addChildNode(task);
		}
		taskCache.put(taskId, task);
		wrapper.setTaskId(taskId);
		// Registering the wrapper here lets deleteTasks later remove it by name.
		getWrapper().addChildWrapper(wrapper);
	}

	/**
	 * Moves the task to the end of its sibling list, either the root list or its parent's child
	 * list.
	 */
	public void moveTaskToTheParentBottom(String taskId) {		
		if (hasTask(taskId)) {
			Task task = taskCache.get(taskId);
			
			if (task.getParentTaskId() == null || "".equals(task.getParentTaskId())) {
				int currentIndex = tasks.indexOf(task);
				tasks.remove(currentIndex);
				tasks.add(task);
			} else {
				Task parentTask = taskCache.get(task.getParentTaskId());
				List<TreeNode> parentTaskChildNodes = parentTask.getChildNodes();
				parentTaskChildNodes.remove(task);
				parentTaskChildNodes.add(task);				
			}
		}
	}
	
	public String getTaskTitle(String taskId) {
		if (taskId == null || "".equals(taskId)) {
			return null;
		}
		return taskCache.get(taskId).getTaskTitle();
	}
	
	public String getTabHintTitle(String taskId){
		return taskCache.get(taskId).getTaskHintTitle();
	}
	
	/**
	 * Unknown ids are ignored; the cache must already exist.
	 */
	public void setTaskTitle(String taskId, String title, String hintTitle) {
		if (!taskCache.containsKey(taskId)) {
			return;
		}
		
		Task task = taskCache.get(taskId);
		task.setTaskTitle(title);
		task.setTaskHintTitle(hintTitle);
	}
	
	public UIWrapper getTaskWrapper(String taskId) {
		if (taskId == null || "".equals(taskId)) {
			return null;
		}
		
		return taskCache.get(taskId).getWrapper();
	}
	
	public Task getTask(String taskId) {
		if (taskId == null || "".equals(taskId)) {
			return null;
		}
		
		return taskCache.get(taskId);
	}
	
	/**
	 * Unknown ids are ignored; the new wrapper is attached to the task and added as a child of
	 * this data's wrapper.
	 */
	public void setTaskWrapper(String taskId, UIWrapper wrapper) {
		if (!taskCache.containsKey(taskId)) {
			return;
		}
		
		Task task = taskCache.get(taskId);
		task.setWrapper(wrapper);
		getWrapper().addChildWrapper(wrapper);
	}
	
	public void closeCurrentTask() {
		closeTask(currentTaskId);
	}
	
	/**
	 * The next task on the stack becomes current, and a task that has a live modal mapping is
	 * skipped by calling again, e.g. stack [a, m, b] with current b gives m, and if m has a modal
	 * mapping then a.
	 */
	public void minimizeCurrentTask() {
		openTasks.remove(currentTaskId);
		if (!openTasks.isEmpty()) {
			currentTaskId = openTasks.peek();
			if (isModalTask(currentTaskId)) {
				minimizeCurrentTask();
			}
		}
		else {
			currentTaskId = null;
		}
	}
	
	/**
	 * Clears the shared stack, so no tab has anything to step back to.
	 */
	public void minimizeAllTasks() {
		currentTaskId = null;
		openTasks.clear();
	}
	
	public void setModalTask(String taskId, String modalTaskId) {
		if (modalTasks == null) {
			modalTasks = new HashMap<String, String>();
		}
		modalTasks.put(taskId, modalTaskId);
	}
	
	public boolean isModalTask(String task) {
		// True only while the modal target is still registered, so a mapping to a deleted task
		// stops redirecting.
		return modalTasks != null && modalTasks.containsKey(task) && hasTask(modalTasks.get(task));
	}
	
	public String getModalTask(String task) {
		return modalTasks.get(task);
	}
	
	/**
	 * Unknown ids, or no tasks at all, leave everything unchanged.
	 */
	public void closeTask(String taskId) {
		if (taskCache == null || !taskCache.containsKey(taskId)) {
			return;
		}
		
		Task deletedTask = taskCache.get(taskId);
		List<String> childTaskIds = getChildTaskIds(deletedTask);

		// Works on a copy so that removing or setting tab entries inside the loop below does not
		// disturb the iteration; the null key carries the default current id.
		Map<String, String> currentTaskIds = new HashMap<String, String>(this.currentTaskIds);
		if (this.currentTaskId != null) {
			//Store the default current task id under the null key.
			currentTaskIds.put(null, this.currentTaskId);
		}
		
		//Reset the default current task id when it is the task to be closed.
		if (this.currentTaskId != null && this.currentTaskId.equals(taskId)) {
			this.currentTaskId = null;
		}
		
		//Remove the current task id of the tabs where the task to be closed is the current one.
		if (this.currentTaskIds.containsValue(taskId)) {
			for (Iterator<String> valuesIterator = this.currentTaskIds.values().iterator(); valuesIterator.hasNext(); ) {
				String value = valuesIterator.next();
				if (value.equals(taskId)) {
					valuesIterator.remove();
				}
			}
		}
		
		
		for (String clientTabId: currentTaskIds.keySet()) {
			//A null client tab id stands for the default current task id, otherwise get the current task id of the client tab.
			String currentTaskId = currentTaskIds.get(clientTabId);

			// Steps away from the closed subtree, taking the task's onCloseTaskId when it is
			// registered and outside the subtree, otherwise its parent. E.g. closing p with child
			// c, a tab on c whose onClose is p goes to p's parent, because p itself is rejected.
			while (currentTaskId.equals(taskId) || childTaskIds.contains(currentTaskId)) {
				String onCloseTaskId = getTask(currentTaskId).getOnCloseTaskId();
				if (onCloseTaskId == null || !hasTask(onCloseTaskId) || taskId.equals(onCloseTaskId) || childTaskIds.contains(onCloseTaskId)) {
					//Parent will be the default current task when there is no onCloseTask.
					currentTaskId = taskCache.get(currentTaskId).getParentTaskId();
				}
				else {
					//Child objects are not removed immediately hence, validate not to be the task itself, and any other that will be removed.
					currentTaskId = onCloseTaskId;
				}
				if (currentTaskId == null) {
					break;
				}
			}
			// Going through setCurrentTaskId applies modal redirects and updates the stack; when
			// no replacement was found, the tab or the default is left with no current task.
			if (currentTaskId != null) {
				if (clientTabId == null) {
					setCurrentTaskId(currentTaskId);
				}
				else {
					setCurrentTaskId(currentTaskId, clientTabId);
				}
			}
			else {
				if (clientTabId == null) {
					this.currentTaskId = null;
				}
				else {
					this.currentTaskIds.remove(clientTabId);
				}
			}
		}
		
		// Deletion comes last because the walk above reads parents and onClose ids from tasks that
		// are still cached.
		deleteTasks(tasks, deletedTask.getTaskId(), childTaskIds);
	}

	/**
	 * Recursively delete nodes starting from the list with children.
	 */
	private boolean deleteTasks(List tasks, String deletedTaskId, List<String> deletedChildTaskIds) {
		boolean deleted = false;
		if (tasks != null) {
			for (Iterator tasksIterator = tasks.iterator(); tasksIterator.hasNext(); ) {
				Task task = (Task) tasksIterator.next();
				if (deleteTasks(task.getChildNodes(), deletedTaskId, deletedChildTaskIds)) {
					task.setChildNodes(task.getChildNodes());
				}
				if (task.getTaskId().equals(deletedTaskId) || deletedChildTaskIds.contains(task.getTaskId())) {
					// The wrapper is looked up before the cache entry is removed below.
					getWrapper().removeChildWrapper(taskCache.get(task.getTaskId()).getWrapper().getName());
					tasksIterator.remove();
					taskCache.remove(task.getTaskId());
					openTasks.remove(task.getTaskId());
					if (this.modalTasks != null) {
						// values().remove drops one entry whose value is this id; the key is
						// checked only when the id is not a value.
						if (this.modalTasks.values().contains(task.getTaskId())) {
							this.modalTasks.values().remove(task.getTaskId());
						}
						else if (this.modalTasks.containsKey(task.getTaskId())) {
							this.modalTasks.remove(task.getTaskId());
						}
					}
					
					deleted = true;
				}
			}
		}
		return deleted;
	}
	
	/**
	 * Collects the ids of all descendants in preorder, excluding the task itself.
	 */
	private List<String> getChildTaskIds(Task task) {
		List<String> childTaskIds = new ArrayList<String>();
		getChildTaskIds(task, childTaskIds);
		return childTaskIds;
	}
	
	private void getChildTaskIds(Task task, List<String> childTaskIds) {
		if (task.getChildNodes() != null) {
			for (TreeNode childTaskObject: task.getChildNodes()) {
				Task childTask = (Task)childTaskObject;
				childTaskIds.add(childTask.getTaskId());
				getChildTaskIds(childTask, childTaskIds);
			}
		}
	}
	
	public UIControlPanelWrapper getControlPanelWrapper() {
		return controlPanelWrapper;
	}

	/**
	 * Swaps the panel's wrapper: the previous one is removed by name before the new one is added.
	 */
	public void setControlPanelWrapper(UIControlPanelWrapper controlPanelWrapper) {
		if (this.controlPanelWrapper != null) {
			getWrapper().removeChildWrapper(this.controlPanelWrapper.getName());
		}
		if (controlPanelWrapper != null) {
			getWrapper().addChildWrapper(controlPanelWrapper);
		}
		this.controlPanelWrapper = controlPanelWrapper;
	}
	
	
	/*
	 * Support for isolated client's tabs
	 */
	public boolean isCurrent(String taskId, String clientTabId) {
		if (clientTabId == null) {
			return isCurrent(taskId);
		}
		
		return currentTaskIds.get(clientTabId) != null && currentTaskIds.get(clientTabId).equals(taskId);
	}
	
	public boolean showTitle(String clientTabId) {
		if (clientTabId == null) {
			return showTitle();
		}
		
		return getCurrentTaskId(clientTabId) != null && taskCache.get(getCurrentTaskId(clientTabId)).getWrapper().isShowTaskTitle();
	}
	
	public String getCurrentTaskId(String clientTabId) {
		if (clientTabId == null) {
			return getCurrentTaskId();
		}
		
		return currentTaskIds.get(clientTabId);
	}
	
	public Map<String, String> getCurrentTaskIds() {
		return currentTaskIds;
	}
	
	public String getCurrentParentTaskId(String clientTabId) {
		if (clientTabId == null) {
			return getCurrentParentTaskId();
		}
		
		return taskCache.get(currentTaskIds.get(clientTabId)).getParentTaskId();
	}
	
	/**
	 * Like the default variant, but the result is recorded under the tab; the open stack is still
	 * shared.
	 */
	public void setCurrentTaskId(String taskId, String clientTabId) {
		if (clientTabId == null) {
			setCurrentTaskId(taskId);
		}
		else {
			if (hasTask(taskId)) {
				if (isModalTask(taskId)) {
					taskId = getModalTask(taskId);
				}
				this.currentTaskIds.put(clientTabId, taskId);
				openTasks.remove(taskId);
				openTasks.push(taskId);
			}
		}
	}
	
	public void closeCurrentTask(String clientTabId) {
		if (clientTabId == null) {
			closeCurrentTask();
		}
		else {
			closeTask(this.currentTaskIds.get(clientTabId));
		}
	}
	
	/**
	 * Because the stack is shared, the task that becomes current here may be one that was last
	 * selected in another tab.
	 */
	public void minimizeCurrentTask(String clientTabId) {
		if (clientTabId == null) {
			minimizeCurrentTask();
		}
		else {
			openTasks.remove(currentTaskIds.get(clientTabId));
			if (!openTasks.isEmpty()) {
				currentTaskIds.put(clientTabId, openTasks.peek());
				if (isModalTask(currentTaskIds.get(clientTabId))) {
					minimizeCurrentTask(clientTabId);
				}
			}
			else {
				currentTaskIds.remove(clientTabId);
			}
		}
	}
	
	/**
	 * Only this tab loses its current task, but the shared stack is emptied for every tab.
	 */
	public void minimizeAllTasks(String clientTabId) {
		if (clientTabId == null) {
			minimizeAllTasks();
		}
		else {
			currentTaskIds.remove(clientTabId);
			openTasks.clear();
		}
	}
	
	/**
	 * Tree node of the task explorer.
	 */
	public class Task extends TreeNode {
		
		private static final long serialVersionUID = 1L;
		
		String taskId;
		String parentTaskId;
		boolean minimized;
		String onCloseTaskId;
		
		/**
		 * The title is stored as the node name, and the hint title as the node title (falling back
		 * to the title); the wrapper is kept as the node's attachment.
		 */
		Task(String taskId, String parentTaskId, String taskTitle, String taskHintTitle, UIWrapper wrapper) {
			this.taskId = taskId;
			this.parentTaskId = parentTaskId;
			setName(taskTitle);
			setTitle(taskHintTitle != null ? taskHintTitle : taskTitle);
			setAttachment(wrapper);
		}
		
		public boolean isMinimized() {
			return minimized;
		}

		public void setMinimized(boolean minimized) {
			this.minimized = minimized;
		}

		public String getTaskTitle() {
			return getName();
		}
		
		void setTaskTitle(String taskTitle) {
			setName(taskTitle);
		}
				
		public String getTaskHintTitle(){
			return getTitle();
		}
		
		void setTaskHintTitle(String taskHintTitle){
			setTitle(taskHintTitle);
		}
		
		public String getTaskId() {
			return taskId;
		}
		
		public String getParentTaskId() {
			return parentTaskId;
		}
		
		public String getOnCloseTaskId() {
			return onCloseTaskId;
		}

		public void setOnCloseTaskId(String onCloseTaskId) {
			this.onCloseTaskId = onCloseTaskId;
		}

		/**
		 * Copies the child nodes into a new list of Task; returns null when the node has no child
		 * list.
		 */
		public List<Task> getTasks() {
			if (getChildNodes() == null) {
				return null;
			}
			
			List<Task> tasks = new ArrayList<Task>();
			for (TreeNode treeNode: getChildNodes()) {
				tasks.add((Task)treeNode);
			}
			return tasks;
		}
		
		UIWrapper getWrapper() {
			return (UIWrapper) getAttachment();
		}
		
		void setWrapper(UIWrapper wrapper) {
			setAttachment(wrapper);
		}
	}

	/**
	 * Clears only the id; the controller, action, title and singleton flag keep their values.
	 */
	public void resetDefaultTaskId() {
		defaultTaskId = null;
	}
	
	public void setDefaultTaskId(String defaultTaskId, String defaultTaskController, String defaultTaskAction, String defaultTaskTitle, boolean defaultTaskSingleton) {
		this.defaultTaskId = defaultTaskId;
		this.defaultTaskController = defaultTaskController;
		this.defaultTaskAction = defaultTaskAction;
		this.defaultTaskTitle = defaultTaskTitle;
		this.defaultTaskSingleton = defaultTaskSingleton;
	}
	
	public String getDefaultTaskId() {
		return defaultTaskId;
	}

	public String getDefaultTaskController() {
		return defaultTaskController;
	}

	public String getDefaultTaskAction() {
		return defaultTaskAction;
	}

	public String getDefaultTaskTitle() {
		return defaultTaskTitle;
	}

	public boolean isDefaultTaskSingleton() {
		return defaultTaskSingleton;
	}
	
}
