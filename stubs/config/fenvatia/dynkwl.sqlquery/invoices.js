function getDataDefinition() {
  return [
    {
      tableName: "objekte",
      columns: { INVNAME: "objshort" },
      filterKeys: { INVNAME: "LIKE" }
    }
  ];
}
