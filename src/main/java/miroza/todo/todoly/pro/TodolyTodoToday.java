package miroza.todo.todoly.pro;

import miroza.todo.todoly.TodolyTodoTodayBase;

public class TodolyTodoToday extends TodolyTodoTodayBase {
	
}
