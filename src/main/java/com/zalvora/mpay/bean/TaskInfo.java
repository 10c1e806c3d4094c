/*
 * Carries the kernel and task version strings that VersionCheckTask.fetchTaskInfo reads from the
 * version feed.
 */
package com.zalvora.mpay.bean;

public class TaskInfo {
	private String kernel;
	private String task;

	public String getKernel() {
		return kernel;
	}

	public void setKernel(String kernel) {
		this.kernel = kernel;
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}
	
	
}
