/*
 * Holds AsyncTasks so they can be cancelled together, filling slots that hold null or a finished
 * task before growing the list; dispose cancels every unfinished task and swaps in an empty list.
 */
package com.evvirio.app.helpers;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;

public class TaskHelper
{
	private ArrayList<AsyncTask> _managedTasks;

	public TaskHelper()
	{
		_managedTasks = new ArrayList<AsyncTask>();
	}

	public void add(AsyncTask task)
	{
		// Reuse the slot of an empty or finished task if there is one
		if (_managedTasks.size() >= 1)
		{
			boolean added = false;

			for (int i = 0; i < _managedTasks.size(); i++)
			{
				AsyncTask currentTask = _managedTasks.get(i);

				// The first null or finished slot wins; if there is none, the task is appended.
				if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED)
				{
					_managedTasks.set(i, task);
					added = true;
					break;
				}
			}

			if (!added)
				_managedTasks.add(task);
		}
		else
			_managedTasks.add(task);
	}

	public void add(Collection<AsyncTask> tasks)
	{
		if (_managedTasks.size() < 1)
			_managedTasks.addAll(tasks);
		else
		{
			// taskBufferIndex is not reset per task and the size is fixed up front, so each search
			// resumes where the last one stopped and appended tasks are never rescanned: slots
			// [finished, running, null] with tasks A, B, C put A at 0, B at 2 and append C.
			int taskBufferIndex = 0;
			int managedListSize = _managedTasks.size();
			AsyncTask currentTask;

			for (AsyncTask task : tasks)
			{
				boolean added = false;

				while (taskBufferIndex < managedListSize)
				{
					currentTask = _managedTasks.get(taskBufferIndex);

					if (currentTask == null ||
						currentTask.getStatus() == AsyncTask.Status.FINISHED)
					{
						_managedTasks.set(taskBufferIndex, task);
						added = true;
						break;
					}

					taskBufferIndex++;
				}

				if (!added)
					_managedTasks.add(task);
			}
		}
	}

	public void dispose()
	{
		for (AsyncTask task : _managedTasks)
		{
			if (task != null)
			{
				if (task.getStatus() != AsyncTask.Status.FINISHED)
					task.cancel(true);
			}
		}

		_managedTasks = new ArrayList<AsyncTask>();
	}
}
