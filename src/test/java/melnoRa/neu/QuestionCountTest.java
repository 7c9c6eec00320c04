/*
 * Two database tests for the question library. One inserts categories and questions with raw SQL,
 * runs QuestionCount.main and checks the printed tree with counts. The other moves a question up
 * in its category through QuestionList, then reads the order back after reconnecting to the
 * database.
 */
package melnoRa.neu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import daten.database.Category;
import daten.database.LettoDatabase;
import daten.database.Question;

import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import testsupport.Beans;
import testsupport.Db;

class QuestionCountTest {

	@AfterAll
	static void dropDb() throws Exception {
		Db.drop("school");
		Db.drop("t14_qlist");
	}

	/** each category's path with its own and its subtree's question count; the root counts none of its own */
	@Test
	void printsTreeWithCounts() throws Exception {
		Beans.em("school").close();
		// Tree: root holds A and C, and A holds B. One question sits in root, two in A and three
		// in B.
		Db.exec("school", "insert into category(ID,NAME,PARENT_ID) values (1,'root',null),(2,'A',1),(3,'B',2),(4,'C',1)");
		Db.exec("school", "insert into question(ID,idCategory) values (1,1),(2,2),(3,2),(4,3),(5,3),(6,3)");
		String out = Db.output(() -> QuestionCount.main(new String[0]));
		// Each line repeats the path, with each segment followed by (own/subtree). A has 2 own
		// plus B's 3, giving (2/5); the root's total is 2 + 3 + 0 = 5, and its own question is not
		// counted.
		assertTrue(out.contains("\n (0/5)\n (0/5)/A (2/5)\n (0/5)/A (2/5)/B (3/3)\n (0/5)/C (0/0)\n"), out);
	}

	/** the order that moveQuestion gives a category's questions is stored */
	@Test
	void movedQuestionKeepsItsPlace() throws Exception {
		EntityManager em = Beans.em("t14_qlist");
		Category c = new Category();
		for (String n : new String[] { "A", "B", "C" }) {
			Question q = new Question();
			q.setName(n);
			c.addQuestion(q);
		}
		em.getTransaction().begin();
		em.persist(c);
		em.getTransaction().commit();
		TreeBean tree = Beans.inject(new TreeBean(), em, Beans.utx(em), mock(Toolbar.class));
		tree.setSelectedQuestions(new Question[] { c.getQuestionList().get(1) });
		// -1 moves the selected question B one place up, from A, B, C to B, A, C.
		Beans.inject(new QuestionList(), tree).moveQuestion(-1);
		em.close();
		// Reconnecting and using a new EntityManager ensures the order is read from the database,
		// not from cached entities.
		LettoDatabase.initDatabase("create-or-extend-tables", "127.0.0.1", "t14_qlist", "root", "");
		em = LettoDatabase.em();
		assertEquals(List.of("B", "A", "C"), em.find(Category.class, c.getId()).getQuestionList().stream().map(Question::getName).toList());
		em.close();
	}
}
