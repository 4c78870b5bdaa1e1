package my;

// 表格文件的一个字段
class CsvField {
	String      name;		// 名称
	String      type;		// 类型
};
