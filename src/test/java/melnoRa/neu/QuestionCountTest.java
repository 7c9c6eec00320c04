package melnoRa.neu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import testsupport.Beans;
import testsupport.Db;

class QuestionCountTest {

	@AfterAll
	static void dropDb() throws Exception {
		Db.drop("school");
	}

	/** each category's path with its own and its subtree's question count; the root counts none of its own */
	@Test
	void printsTreeWithCounts() throws Exception {
		Beans.em("school").close();
		Db.exec("school", "insert into category(ID,NAME,PARENT_ID) values (1,'root',null),(2,'A',1),(3,'B',2),(4,'C',1)");
		Db.exec("school", "insert into question(ID,idCategory) values (1,1),(2,2),(3,2),(4,3),(5,3),(6,3)");
		String out = Db.output(() -> QuestionCount.main(new String[0]));
		assertTrue(out.contains("\n (0/5)\n (0/5)/A (2/5)\n (0/5)/A (2/5)/B (3/3)\n (0/5)/C (0/0)\n"), out);
	}
}
